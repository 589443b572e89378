/*
 * Response of an HTTP request made through the WMI collector: body and status code.
 */
package com.draritra.sw.providers;

public class WmiHttpResponse {

    private final String response;
    private final String statusCode;

    public WmiHttpResponse(String response, String statusCode) {
        this.response = response;
        this.statusCode = statusCode;
    }

    public String getResponse() { return response; }
    public String getResponseAsString() { return response; }
    /** The HTTP status code, 0 when the collector reported none. */
    public int getStatusCode() {
        try {
            return statusCode == null || statusCode.trim().isEmpty() ? 0 : Integer.parseInt(statusCode.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
