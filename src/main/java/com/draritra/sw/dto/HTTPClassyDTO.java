/*
 * An HTTP classification request: protocol, path, ports, headers and the classifiers to match
 * against the response.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HTTPClassyDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String protocol;
    private String path;
    private ArrayList<String> ports = new ArrayList<String>();
    private HashMap<String, String> headers = new HashMap<String, String>();
    private ArrayList<HTTPClassyMatchDTO> classifiers = new ArrayList<HTTPClassyMatchDTO>();

    public String getProtocol() { return protocol; }
    public String getPath() { return path; }
    public ArrayList<String> getPorts() { return ports; }
    public HashMap<String, String> getHeaders() { return headers; }
    public ArrayList<HTTPClassyMatchDTO> getClassifiers() { return classifiers; }
}
