/*
 * Stand-in for the ksoap2-android class of this name, written for this app from its
 * callers (not the library's code). Posts a SOAP 1.1 request with HttpURLConnection and
 * parses the reply with the platform DOM parser.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HttpTransportSE {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * POSTs envelope.bodyOut and stores the reply in envelope.bodyIn: a SoapObject, or a
     * SoapFault for a fault reply. Network errors and non-SOAP replies throw IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        boolean dotNet = envelope instanceof SoapSerializationEnvelope
                && ((SoapSerializationEnvelope) envelope).dotNet;
        byte[] request = buildRequest((SoapObject) envelope.bodyOut, dotNet);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
        conn.setFixedLengthStreamingMode(request.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(request);
        }

        int code = conn.getResponseCode();
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            throw new IOException("HTTP " + code + " with no body from " + url);
        }
        Element body;
        try {
            body = parseBody(in);
        } finally {
            in.close();
        }
        if (body == null) {
            // A reply that cannot be parsed, or is not a SOAP envelope, fails with IOException
            // here; ksoap2's call can also throw XmlPullParserException for such replies.
            throw new IOException("HTTP " + code + ": reply is not a SOAP envelope");
        }
        if ("Fault".equals(body.getLocalName()) && SOAP_NS.equals(body.getNamespaceURI())) {
            envelope.bodyIn = new SoapFault(childText(body, "faultcode"), childText(body, "faultstring"));
        } else {
            // Element children with non-empty text are stored as plain Strings, so getResponse
            // hands callers a String here where ksoap2 gives a SoapPrimitive.
            envelope.bodyIn = toSoapObject(body);
        }
    }

    private static byte[] buildRequest(SoapObject request, boolean dotNet) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_NS).append("\"><soap:Body>");
        String ns = request.getNamespace() == null ? "" : request.getNamespace();
        sb.append('<').append(request.getName()).append(" xmlns=\"").append(escape(ns)).append("\">");
        writeProperties(sb, request, dotNet);
        sb.append("</").append(request.getName()).append('>');
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void writeProperties(StringBuilder sb, SoapObject object, boolean dotNet) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            sb.append('<').append(name).append(dotNet ? ">" : " xmlns=\"\">");
            if (value != null) {
                sb.append(escape(value.toString()));
            }
            sb.append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns the first element inside soap:Envelope/soap:Body, or null if there is none. */
    private static Element parseBody(InputStream in) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            return null;
        }
        if (!"Envelope".equals(root.getLocalName()) || !SOAP_NS.equals(root.getNamespaceURI())) {
            return null;
        }
        for (Element child = firstElement(root); child != null; child = nextElement(child)) {
            if ("Body".equals(child.getLocalName()) && SOAP_NS.equals(child.getNamespaceURI())) {
                return firstElement(child);
            }
        }
        return null;
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstElement(element); child != null; child = nextElement(child)) {
            String text = child.getTextContent();
            if (firstElement(child) != null || text.isEmpty()) {
                object.addProperty(child.getLocalName(), toSoapObject(child));
            } else {
                object.addProperty(child.getLocalName(), text);
            }
        }
        return object;
    }

    private static String childText(Element parent, String localName) {
        for (Element child = firstElement(parent); child != null; child = nextElement(child)) {
            if (localName.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextElement(Node node) {
        Node next = node.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }
}
