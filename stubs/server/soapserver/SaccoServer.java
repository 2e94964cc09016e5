/*
 * A stand-in for the co-operative's SOAP web service (Service1.asmx), written from the app's callers
 * and shared/soap-api.md for local runs and tests. It is not the real service.
 *
 * Run:   java stubs/server/soapserver/SaccoServer.java 8280 stubs/server/sacco-data.txt
 * Tests: SaccoServer s = SaccoServer.start(0, dataFile); ... s.url() ... s.stop();
 *
 * SOAP 1.1 over HTTP POST at /Service1.asmx, bound to 127.0.0.1 only. The data file is read once;
 * every change (PINs, codes, balances, statements) lives in memory while the server runs.
 */
package soapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public final class SaccoServer {
    static final String PATH = "/Service1.asmx";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String TEMPURI = "http://tempuri.org/";
    static final String[] BOSA_NAMES = {"Deposit Contribution", "Shares Capital", "Collateral Deposits"};

    static final class Member { String phone, no, name, pin, idNo; }

    /** A FOSA account (key = its number) or a BOSA account (key = member no + "/" + its name). */
    static final class Account { String key, no, name; Member owner; boolean fosa; BigDecimal balance; }

    static final class Loan { String no, product; Member owner; BigDecimal balance, interest; }

    static final class Guarantee { Loan loan; Member guarantor; BigDecimal amount; }

    static final class Product { String name; int interest, months, max; }

    /** One statement row; account is an account key or a loan number. */
    static final class Txn { LocalDate date; String account, description; BigDecimal amount; long seq; }

    /** A refusal sent back as a soap:Fault (client = soap:Client, else soap:Server). */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final boolean client;

        Fault(boolean client, String message) {
            super(message);
            this.client = client;
        }
    }

    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, Member> membersByNo = new LinkedHashMap<>();
    private final Map<String, Member> membersByPhone = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Loan> loans = new LinkedHashMap<>();
    private final List<Guarantee> guarantees = new ArrayList<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Txn> txns = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final List<String> sent = new ArrayList<>();
    private final List<String> emergencyRequests = new ArrayList<>();
    private long seq;
    private HttpServer http;

    private SaccoServer() {
    }

    // ------------------------------------------------------------------ life cycle

    public static SaccoServer start(int port, Path dataFile) throws IOException {
        SaccoServer s = new SaccoServer();
        s.load(dataFile);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /** Each SMS the server was asked to send, as "phone: message", oldest first. */
    public synchronized List<String> sentMessages() {
        return new ArrayList<>(sent);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8280;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/sacco-data.txt");
        SaccoServer s = start(port, data);
        System.out.println("Sacco stand-in listening on " + s.url() + " (data: " + data + ")");
    }

    // ------------------------------------------------------------------ data file

    private void load(Path file) throws IOException {
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*\\|\\s*", -1);
            try {
                loadRecord(f);
            } catch (RuntimeException e) {
                throw new IOException(file + " line " + lineNo + ": " + e.getMessage() + ": " + line, e);
            }
        }
        for (String name : new String[]{"sharedKey", "saccoId", "withdrawalLimit", "airtimeLimit"}) {
            if (!settings.containsKey(name)) {
                throw new IOException(file + ": missing setting " + name);
            }
        }
    }

    private void loadRecord(String[] f) {
        String type = f[0];
        if (type.equals("setting")) {
            need(f, 3);
            settings.put(f[1], f[2]);
        } else if (type.equals("member")) {
            need(f, 6);
            Member m = new Member();
            m.phone = normPhone(f[1]);
            m.no = f[2];
            m.name = f[3];
            m.pin = f[4];
            m.idNo = f[5];
            membersByNo.put(m.no, m);
            membersByPhone.put(m.phone, m);
            if (f.length > 6 && !f[6].isEmpty()) {
                codes.put(m.phone, f[6]);
            }
        } else if (type.equals("fosa") || type.equals("bosa")) {
            Account a = new Account();
            a.fosa = type.equals("fosa");
            need(f, a.fosa ? 5 : 4);
            int i = 1;
            a.no = a.fosa ? f[i++] : "";
            a.owner = member(f[i++]);
            a.name = a.fosa ? f[i++] : bosaName(f[i++]);
            a.balance = money(f[i]);
            a.key = a.fosa ? a.no : a.owner.no + "/" + a.name;
            accounts.put(a.key, a);
        } else if (type.equals("loan")) {
            need(f, 6);
            Loan l = new Loan();
            l.no = f[1];
            l.owner = member(f[2]);
            l.product = f[3];
            l.balance = money(f[4]);
            l.interest = money(f[5]);
            loans.put(l.no, l);
        } else if (type.equals("guarantor")) {
            need(f, 4);
            Guarantee g = new Guarantee();
            g.loan = loans.get(f[1]);
            if (g.loan == null) {
                throw new IllegalArgumentException("unknown loan " + f[1]);
            }
            g.guarantor = member(f[2]);
            g.amount = money(f[3]);
            guarantees.add(g);
        } else if (type.equals("product")) {
            need(f, 5);
            Product p = new Product();
            p.name = f[1];
            p.interest = Integer.parseInt(f[2]);
            p.months = Integer.parseInt(f[3]);
            p.max = Integer.parseInt(f[4]);
            products.add(p);
        } else if (type.equals("txn")) {
            need(f, 5);
            if (!accounts.containsKey(f[2]) && !loans.containsKey(f[2])) {
                throw new IllegalArgumentException("unknown account " + f[2]);
            }
            record(LocalDate.parse(f[1]), f[2], f[3], money(f[4]));
        } else {
            throw new IllegalArgumentException("unknown record type " + type);
        }
    }

    private static void need(String[] f, int n) {
        if (f.length < n) {
            throw new IllegalArgumentException("expected " + n + " fields, found " + f.length);
        }
    }

    private Member member(String no) {
        Member m = membersByNo.get(no);
        if (m == null) {
            throw new IllegalArgumentException("unknown member " + no);
        }
        return m;
    }

    private static String bosaName(String name) {
        for (String b : BOSA_NAMES) {
            if (b.equalsIgnoreCase(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException("BOSA account must be one of Deposit Contribution, Shares Capital, Collateral Deposits");
    }

    private static BigDecimal money(String s) {
        return new BigDecimal(s.replaceAll("[,\\s]", "")).setScale(2, RoundingMode.HALF_UP);
    }

    // ------------------------------------------------------------------ HTTP and SOAP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!PATH.equalsIgnoreCase(ex.getRequestURI().getPath())) {
                reply(ex, 404, fault(true, "No service at " + ex.getRequestURI().getPath() + "; use " + PATH));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 500, fault(true, "Only SOAP 1.1 POST requests are accepted"));
                return;
            }
            String xml;
            try {
                Element call = parseCall(body);
                String method = call.getLocalName();
                Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        p.put(n.getLocalName(), n.getTextContent().trim());
                    }
                }
                xml = response(method, dispatch(method, p));
            } catch (Fault f) {
                reply(ex, 500, fault(f.client, f.getMessage()));
                return;
            }
            reply(ex, 200, xml);
        } catch (RuntimeException e) {
            reply(ex, 500, fault(false, "Internal error: " + e));
        }
    }

    private static Element parseCall(byte[] body) throws Fault {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            doc = db.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new Fault(true, "Malformed request: " + e.getMessage());
        }
        Element env = doc.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName()) || !SOAP_NS.equals(env.getNamespaceURI())) {
            throw new Fault(true, "Malformed request: not a SOAP 1.1 Envelope");
        }
        Element soapBody = null;
        for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName()) && SOAP_NS.equals(n.getNamespaceURI())) {
                soapBody = (Element) n;
            }
        }
        if (soapBody != null) {
            for (Node n = soapBody.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
        }
        throw new Fault(true, "Malformed request: soap:Body holds no method element");
    }

    private static void reply(HttpExchange ex, int status, String xml) throws IOException {
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
            + SOAP_NS + "\"><soap:Body>";
    private static final String TAIL = "</soap:Body></soap:Envelope>";

    /** result is a String (plain reply) or a List of rows (list reply). */
    private static String response(String method, Object result) {
        StringBuilder sb = new StringBuilder(HEAD);
        sb.append('<').append(method).append("Response xmlns=\"").append(TEMPURI).append("\"><")
                .append(method).append("Result>");
        if (result instanceof List) {
            List<?> rows = (List<?>) result;
            if (rows.isEmpty()) {
                sb.append("<string />");
            }
            for (Object row : rows) {
                sb.append("<string>").append(esc(row.toString())).append("</string>");
            }
        } else {
            sb.append(esc(result.toString()));
        }
        sb.append("</").append(method).append("Result></").append(method).append("Response>");
        return sb.append(TAIL).toString();
    }

    private static String fault(boolean client, String message) {
        return HEAD + "<soap:Fault><faultcode>" + (client ? "soap:Client" : "soap:Server") + "</faultcode><faultstring>"
                + esc(message) + "</faultstring></soap:Fault>" + TAIL;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    // ------------------------------------------------------------------ methods

    private Object dispatch(String method, Map<String, String> p) throws Fault {
        switch (method) {
            case "VerifySaccoMembership":
                return String.valueOf(saccoOk(p) && memberByPhone(req(p, "phone")) != null);
            case "UpdateVerificationCode": {
                Member m = memberByPhone(req(p, "phone"));
                String code = req(p, "code");
                if (!saccoOk(p) || m == null || code.isEmpty()) {
                    return "false";
                }
                codes.put(m.phone, code);
                return "true";
            }
            case "SendNotification": {
                String phone = req(p, "phone"), message = req(p, "message");
                if (!saccoOk(p) || phone.isEmpty()) {
                    return "false";
                }
                sent.add(phone + ": " + message);
                System.out.println("SMS to " + phone + ": " + message);
                return "true";
            }
            case "ValidateCode": {
                Member m = memberByPhone(req(p, "phone"));
                String code = req(p, "code");
                return String.valueOf(saccoOk(p) && m != null && code.equals(codes.get(m.phone)));
            }
            case "Login": {
                Member m = derivedCaller(req(p, "phone"), p);
                return m != null && m.pin.equals(req(p, "pin")) ? "true" : "incorrect";
            }
            case "ChangePassword": {
                Member m = caller(p);
                String pin = req(p, "newPin");
                if (!pin.matches("[0-9]{4,8}")) {
                    return "false";
                }
                m.pin = pin;
                return "true";
            }
            case "MemberAccounts": {
                List<String> rows = new ArrayList<>();
                for (Account a : fosaOf(caller(p))) {
                    rows.add(a.no + ":::" + a.name);
                }
                return rows;
            }
            case "WSSAccount": {
                Account a = mainFosa(caller(p));
                return a == null ? "" : a.no + ":::" + a.name;
            }
            case "MemberDetails": {
                Member m = caller(p);
                Account a = mainFosa(m);
                List<String> rows = new ArrayList<>();
                rows.add("Name:::" + m.name);
                rows.add("Member Number:::" + m.no);
                rows.add("Phone Number:::" + m.phone);
                rows.add("ID Number:::" + m.idNo);
                if (a != null) {
                    rows.add("Main Account:::" + a.no + " " + a.name);
                }
                return rows;
            }
            case "Balance": {
                Member m = caller(p);
                List<String> rows = new ArrayList<>();
                for (Account a : accounts.values()) {
                    if (a.owner == m) {
                        rows.add(label(a) + ":::" + fmt(a.balance));
                    }
                }
                return rows;
            }
            case "Ministatement":
                return statement(caller(p), 5);
            case "DetailedStatement": {
                Member m = memberByPhone(req(p, "phone"));
                if (!saccoOk(p) || m == null) {
                    throw new Fault(true, "Unknown member or sacco");
                }
                return statement(m, Integer.MAX_VALUE);
            }
            case "CurrentLoansAPP":
            case "CurrentLoans": {
                Member m = caller(p);
                List<String> rows = new ArrayList<>();
                for (Loan l : loans.values()) {
                    if (l.owner == m && l.balance.signum() > 0) {
                        rows.add(l.no + ":::" + l.product + ":::" + fmt(l.balance)
                                + (method.equals("CurrentLoansAPP") ? ":::" + fmt(l.interest) : ""));
                    }
                }
                return rows;
            }
            case "LoanGuarantors":
            case "LoansGuaranteed": {
                Member m = caller(p);
                boolean mine = method.equals("LoanGuarantors");
                List<String> rows = new ArrayList<>();
                for (Guarantee g : guarantees) {
                    if ((mine ? g.loan.owner : g.guarantor) == m) {
                        rows.add(g.loan.no + ":::" + (mine ? g.guarantor : g.loan.owner).name + ":::" + fmt(g.amount));
                    }
                }
                return rows;
            }
            case "LoanCalculator": {
                requireSacco(p);
                List<String> rows = new ArrayList<>();
                for (Product pr : products) {
                    rows.add(pr.name + ":::" + pr.interest + ":::" + pr.months + ":::" + pr.max);
                }
                return rows;
            }
            case "Memberno": {
                requireSacco(p);
                Account a = recipient(req(p, "memberno"));
                List<String> rows = new ArrayList<>();
                if (a != null) {
                    rows.add(a.owner.name + ":::" + a.no);
                }
                return rows;
            }
            case "FosaTransfer":
                return fosaTransfer(caller(p), p);
            case "BosaTransfer":
                return bosaTransfer(caller(p), p);
            case "WithdrawCash":
                return payOut(caller(p), p, "withdrawalLimit", null);
            case "AirtimePurchase":
                return payOut(caller(p), p, "airtimeLimit", req(p, "ReceipientNo"));
            case "LoanRepayment":
                return loanRepayment(p);
            case "EmergencyLoanRequest": {
                Member m = memberByPhone(req(p, "phone"));
                BigDecimal amount = parseAmount(req(p, "amount"));
                if (!saccoOk(p) || m == null || amount == null) {
                    return "false";
                }
                emergencyRequests.add(m.no + ": " + fmt(amount));
                System.out.println("Emergency loan request from " + m.phone + " (" + m.name + "): " + fmt(amount));
                return "true";
            }
            case "InsertPaybill":
                return insertPaybill(p);
            default:
                throw new Fault(true, "Unknown method " + method);
        }
    }

    private String fosaTransfer(Member m, Map<String, String> p) throws Fault {
        Account from = ownFosa(m, req(p, "accFROM"));
        if (from == null) {
            return "ACC2INEXISTENT";
        }
        Account to = recipient(req(p, "accTO"));
        if (to == null || to == from) {
            return "ACCINEXISTENT";
        }
        BigDecimal amount = parseAmount(req(p, "amount"));
        if (amount == null || from.balance.compareTo(amount) < 0) {
            return "INSUFFICIENT";
        }
        move(from, to, amount, "Funds transfer to " + to.no + " " + to.owner.name,
                "Funds transfer from " + from.no + " " + from.owner.name);
        return "TRUE";
    }

    private String bosaTransfer(Member m, Map<String, String> p) throws Fault {
        Account from = ownFosa(m, req(p, "accFROM"));
        if (from == null) {
            return "ACC2INEXISTENT";
        }
        Account to = bosa(m, req(p, "accTO"));
        if (to == null) {
            return "ACCINEXISTENT";
        }
        BigDecimal amount = parseAmount(req(p, "amount"));
        if (amount == null || from.balance.compareTo(amount) < 0) {
            return "INSUFFICIENT";
        }
        move(from, to, amount, "Transfer to " + to.name, "Transfer from FOSA account " + from.no);
        return "TRUE";
    }

    /** WithdrawCash (recipient null: to the member's own phone) and AirtimePurchase. */
    private String payOut(Member m, Map<String, String> p, String limitName, String recipient) throws Fault {
        Account from = ownFosa(m, req(p, "accFROM"));
        BigDecimal amount = parseAmount(req(p, "amount"));
        if (from == null || amount == null || (recipient != null && recipient.isEmpty())) {
            return "failed";
        }
        if (amount.compareTo(new BigDecimal(settings.get(limitName))) > 0) {
            return "limit";
        }
        if (from.balance.compareTo(amount) < 0) {
            return "insufficient";
        }
        from.balance = from.balance.subtract(amount);
        String what = recipient == null ? "Cash withdrawal to M-Pesa " + m.phone
                : "Airtime " + p.getOrDefault("ServiceProvider", "").trim() + " for " + recipient;
        record(LocalDate.now(), from.key, what, amount.negate());
        return "TRUE";
    }

    private String loanRepayment(Map<String, String> p) throws Fault {
        requireSacco(p);
        Loan loan = loans.get(req(p, "loanNo"));
        Account from = accounts.get(req(p, "accFROM"));
        if (loan == null || from == null || !from.fosa) {
            return "ACC2INEXISTENT";
        }
        if (loan.balance.signum() == 0) {
            return "PAID";
        }
        BigDecimal amount = parseAmount(req(p, "amount"));
        if (amount == null) {
            return "INSUFFICIENT";
        }
        BigDecimal paid = amount.min(loan.balance);
        if (from.balance.compareTo(paid) < 0) {
            return "INSUFFICIENT";
        }
        from.balance = from.balance.subtract(paid);
        loan.balance = loan.balance.subtract(paid);
        record(LocalDate.now(), from.key, "Loan repayment " + loan.no + " " + loan.product, paid.negate());
        return "TRUE";
    }

    private String insertPaybill(Map<String, String> p) throws Fault {
        requireSacco(p);
        String phone = req(p, "phone"), acc = req(p, "acc");
        BigDecimal amount = parseAmount(req(p, "amount"));
        if (amount == null) {
            return "FAILED";
        }
        String from = "M-Pesa deposit from " + normPhone(phone).substring(1);
        Loan loan = loans.get(acc);
        if (loan != null) {
            if (loan.balance.signum() == 0) {
                return "PAID";
            }
            BigDecimal paid = amount.min(loan.balance);
            loan.balance = loan.balance.subtract(paid);
            record(LocalDate.now(), loan.no, from + " for loan " + loan.no + " " + loan.product, paid);
            return "TRUE";
        }
        Account a = accounts.get(acc);
        if (a == null || !a.fosa) {
            a = bosa(memberByPhone(phone), acc);
        }
        if (a == null) {
            return "ACCINEXISTENT";
        }
        a.balance = a.balance.add(amount);
        record(LocalDate.now(), a.key, from + " to " + label(a), amount);
        return "TRUE";
    }

    // ------------------------------------------------------------------ helpers

    /** The member named by a derived phone value, or a fault when it does not check out. */
    private Member caller(Map<String, String> p) throws Fault {
        Member m = derivedCaller(req(p, "phone"), p);
        if (m == null) {
            throw new Fault(true, "Caller not recognised: phone value, code, PIN or sacco ID do not match");
        }
        return m;
    }

    /**
     * Decodes Base64(md5hex(phone:code:PIN:saccoID:key) + ":" + phone) and checks it against the
     * member's stored code and PIN, the server's sacco ID and key. Null when anything is off.
     */
    private Member derivedCaller(String value, Map<String, String> p) {
        if (!saccoOk(p)) {
            return null;
        }
        String text;
        try {
            text = new String(Base64.getDecoder().decode(value.replaceAll("\\s+", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = text.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String phone = text.substring(colon + 1);
        Member m = memberByPhone(phone);
        String code = m == null ? null : codes.get(m.phone);
        if (code == null) {
            return null;
        }
        String expected = md5hex(phone + ":" + code + ":" + m.pin + ":" + settings.get("saccoId") + ":"
                + settings.get("sharedKey"));
        return expected.equalsIgnoreCase(text.substring(0, colon)) ? m : null;
    }

    private boolean saccoOk(Map<String, String> p) {
        return settings.get("saccoId").equals(p.get("saccoID"));
    }

    private void requireSacco(Map<String, String> p) throws Fault {
        if (!saccoOk(p)) {
            throw new Fault(true, "Unknown sacco ID " + p.get("saccoID"));
        }
    }

    private static String req(Map<String, String> p, String name) throws Fault {
        String v = p.get(name);
        if (v == null) {
            throw new Fault(true, "Missing parameter " + name);
        }
        return v;
    }

    private Member memberByPhone(String phone) {
        return membersByPhone.get(normPhone(phone));
    }

    /** "+254712345678", "254712345678", "0712345678" and "712345678" all become "+254712345678". */
    static String normPhone(String phone) {
        String d = phone.replaceAll("[^0-9]", "");
        if (d.length() == 10 && d.startsWith("0")) {
            d = "254" + d.substring(1);
        } else if (d.length() == 9) {
            d = "254" + d;
        }
        return "+" + d;
    }

    private List<Account> fosaOf(Member m) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.fosa && a.owner == m) {
                list.add(a);
            }
        }
        return list;
    }

    private Account mainFosa(Member m) {
        List<Account> list = fosaOf(m);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The member's BOSA account with that name (any case), or null. */
    private Account bosa(Member m, String name) {
        for (String b : BOSA_NAMES) {
            if (m != null && b.equalsIgnoreCase(name)) {
                return accounts.get(m.no + "/" + b);
            }
        }
        return null;
    }

    private Account ownFosa(Member m, String no) {
        Account a = accounts.get(no);
        return a != null && a.fosa && a.owner == m ? a : null;
    }

    /** A FOSA account by its number, or a member's main FOSA account by member number. */
    private Account recipient(String accOrMember) {
        Account a = accounts.get(accOrMember);
        if (a != null && a.fosa) {
            return a;
        }
        Member m = membersByNo.get(accOrMember);
        return m == null ? null : mainFosa(m);
    }

    private static String label(Account a) {
        return a.fosa ? a.name + " - " + a.no : a.name;
    }

    private void move(Account from, Account to, BigDecimal amount, String outText, String inText) {
        from.balance = from.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        LocalDate today = LocalDate.now();
        record(today, from.key, outText, amount.negate());
        record(today, to.key, inText, amount);
    }

    private void record(LocalDate date, String account, String description, BigDecimal amount) {
        Txn t = new Txn();
        t.date = date;
        t.account = account;
        t.description = description;
        t.amount = amount;
        t.seq = seq++;
        txns.add(t);
    }

    /** The member's movements (accounts and loans), newest first, at most limit rows. */
    private List<String> statement(Member m, int limit) {
        List<Txn> mine = new ArrayList<>();
        for (Txn t : txns) {
            Account a = accounts.get(t.account);
            Loan l = loans.get(t.account);
            if ((a != null && a.owner == m) || (l != null && l.owner == m)) {
                mine.add(t);
            }
        }
        mine.sort(Comparator.comparing((Txn t) -> t.date).thenComparingLong(t -> t.seq).reversed());
        List<String> rows = new ArrayList<>();
        for (Txn t : mine.subList(0, Math.min(limit, mine.size()))) {
            rows.add(t.date + ":::" + t.description + ":::" + fmt(t.amount));
        }
        return rows;
    }

    /** "500", "500.0", "1,500", " 1 500.50 " → a positive amount with two decimals; else null. */
    static BigDecimal parseAmount(String s) {
        try {
            BigDecimal v = new BigDecimal(s.replaceAll("[,\\s]", "")).setScale(2, RoundingMode.HALF_UP);
            return v.signum() > 0 ? v : null;
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    static String fmt(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String md5hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
