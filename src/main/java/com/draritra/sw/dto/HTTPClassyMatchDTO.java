/*
 * One classifier of an HTTP classification request: match operator, value and the classifier
 * record it stands for.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class HTTPClassyMatchDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String operator;
    private String value;
    private String sysId;

    public String getOperator() { return operator; }
    public String getValue() { return value; }
    public String getSysId() { return sysId; }
}
