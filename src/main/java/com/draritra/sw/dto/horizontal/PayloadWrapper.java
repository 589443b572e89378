/*
 * The payload of a horizontal discovery result page: results, status, message, host and the
 * zipped Discovery Log.
 */
package com.draritra.sw.dto.horizontal;

import java.io.Serializable;
import java.util.Map;

public class PayloadWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResultsDTO results;
    private String status;
    private String message;
    private Map<String, String> host;
    private String log;

    public PayloadWrapper() {
        this(new ResultsDTO());
    }

    public PayloadWrapper(ResultsDTO results) {
        this.results = results;
    }

    public ResultsDTO getResults() { return results; }
    public void setResults(ResultsDTO results) { this.results = results; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Map<String, String> getHost() { return host; }
    public void setHost(Map<String, String> host) { this.host = host; }
    public String getLog() { return log; }
    public void setLog(String log) { this.log = log; }
}
