/*
 * Reads the LDAP result code ("[LDAP: error code N - text]") and message out of a naming
 * exception, plus the messages of the exception and its causes.
 */
package com.glide.sys.ldap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class CommonLDAPErrorAnalyzer {
    private static final Pattern CODE = Pattern.compile("error code (\\d+)\\s*-?\\s*([^\\]]*)");

    private int fErrorCode;
    private String fErrorMessage;
    private final List<String> fMessages = new ArrayList<String>();

    public void analyze(NamingException ex) {
        fErrorCode = 0;
        fErrorMessage = ex.getExplanation();
        fMessages.clear();
        for (Throwable t = ex; t != null; t = t.getCause()) {
            String m = t.getMessage() == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + t.getMessage();
            fMessages.add(m);
            Matcher matcher = CODE.matcher(String.valueOf(t.getMessage()));
            if (fErrorCode == 0 && matcher.find()) {
                fErrorCode = Integer.parseInt(matcher.group(1));
                fErrorMessage = matcher.group(2).trim();
            }
            if (t.getCause() == t)
                break;
        }
    }

    public int getErrorCode() {
        return fErrorCode;
    }

    public String getErrorMessage() {
        return fErrorMessage;
    }

    public List<String> getMessages() {
        return fMessages;
    }
}
