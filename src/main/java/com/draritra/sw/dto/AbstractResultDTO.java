/*
 * Base of the results a discovery run collects in its context.
 */
package com.draritra.sw.dto;

import com.draritra.sw.kb.lang.closure.OperationStatus;

import java.io.Serializable;

public abstract class AbstractResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationStatus status = OperationStatus.success();

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
