/*
 * Stand-in for the ksoap2-android class of this name, written for this app from its
 * callers (not the library's code).
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP fault reply, stored in the envelope's bodyIn by the transport. */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
