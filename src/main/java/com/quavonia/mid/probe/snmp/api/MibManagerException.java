/*
 * Failure to load a MIB or to translate an OID; may carry the loader's per-entry messages.
 */
package com.quavonia.mid.probe.snmp.api;

import java.util.Collections;
import java.util.List;

public class MibManagerException extends Exception {
    private List<String> fErrorList = Collections.emptyList();

    public MibManagerException() {
        super();
    }

    public MibManagerException(String message) {
        super(message);
    }

    public MibManagerException(Throwable cause) {
        super(cause);
    }

    public MibManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public List<String> getErrorList() {
        return fErrorList;
    }

    public void setErrorList(List errors) {
        fErrorList = errors;
    }
}
