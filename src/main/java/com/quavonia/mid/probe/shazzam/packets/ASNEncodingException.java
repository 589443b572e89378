/*
 * Raised when an ASN.1 element does not fit the buffer it is being encoded into.
 */
package com.quavonia.mid.probe.shazzam.packets;

public class ASNEncodingException extends RuntimeException {
    public ASNEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
