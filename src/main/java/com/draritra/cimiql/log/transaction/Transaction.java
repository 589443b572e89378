/*
 * One CIM-XML exchange: the operation, where it went, as whom, the request and response bodies,
 * the HTTP status and how long it took.
 */
package com.draritra.cimiql.log.transaction;

public class Transaction {
    private final String fOperation;
    private final String fUrl;
    private final String fNamespace;
    private final String fUsername;
    private final String fRequest;
    private final long fStartMillis;
    private int fStatus;
    private String fResponse;
    private long fDurationMillis;

    public Transaction(String operation, String url, String namespace, String username, String request) {
        fOperation = operation;
        fUrl = url;
        fNamespace = namespace;
        fUsername = username;
        fRequest = request;
        fStartMillis = System.currentTimeMillis();
    }

    /** Records the response and the time taken since the transaction was made. */
    public void complete(int status, String response) {
        fStatus = status;
        fResponse = response;
        fDurationMillis = System.currentTimeMillis() - fStartMillis;
    }

    public String getOperation() { return fOperation; }
    public String getUrl() { return fUrl; }
    public String getNamespace() { return fNamespace; }
    public String getUsername() { return fUsername; }
    public String getRequest() { return fRequest; }
    public long getStartMillis() { return fStartMillis; }
    public int getStatus() { return fStatus; }
    public String getResponse() { return fResponse; }
    public long getDurationMillis() { return fDurationMillis; }
}
