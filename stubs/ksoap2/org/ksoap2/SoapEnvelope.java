/*
 * Stand-in for the ksoap2-android class of this name, written for this app from its
 * callers (not the library's code).
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP version 1.1. */
    public static final int VER11 = 110;

    /** The parsed reply body: a SoapObject, or a SoapFault when the server answered with a fault. */
    public Object bodyIn;

    /** The request object (a SoapObject) sent by the transport. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
    }
}
