/*
 * Abstract SOAP 1.1 envelope base that declares the "tns" prefix on every instance and exposes
 * that namespace and an empty no-namespace value to subclasses.
 */
package com.teldarel.envelopes;

import com.alexgilleran.icesoap.envelope.impl.BaseSOAP11Envelope;

public abstract class BaseEnvelope extends BaseSOAP11Envelope {
    private static final String TNS_NAMESPACE = "tns:ns";
    private static final String NO_NAMESPACE = "";

    public BaseEnvelope() {
        declarePrefix("tns", TNS_NAMESPACE);
    }

    protected String getTnsNamespace() {
        return TNS_NAMESPACE;
    }

    public static String getNoNamespace() {
        return NO_NAMESPACE;
    }
}
