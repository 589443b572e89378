/*
 * A checked exception whose only content is its message.
 */
package com.quavonia.mid.mon.model;

public class MissingMandatoryFieldException extends Exception {

    public MissingMandatoryFieldException(String errorMessage) {
        super(errorMessage);
    }

}
