/*
 * Performs an HTTP call for a command and returns the response text. invoke first turns the header
 * string into a map, then chooses the transport from the context's OS family. Windows hosts go
 * through a new DiscoveryCommandDomainManagerImpl, and all other hosts go through a
 * UnixHttpCommand built from HttpCommandArguments. Any exception, including one from a malformed
 * header string, is replaced by a single CommandFailureException with a generic message and no
 * cause attached.
 */
package com.draritra.sw.commands;

import com.glide.util.StringUtil;
import com.draritra.sw.commands.arguments.HttpCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles HTTP calls: on Windows hosts through the command domain manager,
 * on other hosts through the Unix HTTP command.
 */
public class HttpCallHandler {
    /**
     * Separates header entries; EQUAL separates each name from its value, so "Accept:json,X-Id:7"
     * gives two headers.
     */
    private static final String DELIMITER = ",";
    private static final String EQUAL = ":";

    public String invoke(ExecutionContext context, String url, String method, String content, String contentType,
                         String ciType, String headers, String requiredAuthentication) {

        String result;

        try {
            Map<String, String> headersMap = handleHeaders(headers);
            result = invokeHttpCall(context, url, method, content, contentType, ciType, headersMap,
                    requiredAuthentication);
        } catch (Exception e) {
            throw new CommandFailureException(
                    "Failed to invoke HTTP call. please check the URL, headers and credentials");
        }
        return result;
    }

    private String invokeHttpCall(ExecutionContext context, String url, String method, String content,
                                  String contentType, String ciType, Map<String, String> headers,
                                  String requiredAuthentication) {
        String result;
        String osFamiliy = context.getSystem().getOsFamily();
        // Only the exact text "WINDOWS" selects the Windows path; a null, empty or differently
        // cased family goes to the Unix command.
        if (StringUtil.notNil(osFamiliy) && osFamiliy.equals("WINDOWS")) {
            DiscoveryCommandDomainManager manager = new DiscoveryCommandDomainManagerImpl();
            // Boolean.valueOf yields true only for "true" in any case, so null or any other text
            // disables authentication.
            result = manager.invokeHttp(context, url, method, content, contentType, ciType, headers,
                    Boolean.valueOf(requiredAuthentication));
        } else {
            HttpCommandArguments inputArgs = new HttpCommandArguments(context, "", ciType, content, contentType, method,
                    url);
            inputArgs.setHeaders(headers);
            inputArgs.setRequiredAuthentication(Boolean.valueOf(requiredAuthentication));
            UnixHttpCommand command = new UnixHttpCommand();
            result = command.execute(inputArgs);
        }
        return result;
    }

    /**
     * Splits on commas, then splits each entry at its first colon only.
     * "Range:bytes=0:9" therefore stores "bytes=0:9", and an entry with no colon throws
     * ArrayIndexOutOfBoundsException. When a name repeats, the later value replaces the earlier
     * one.
     */
    private Map<String, String> handleHeaders(String headers) {
        Map<String, String> headersMap = new HashMap<>();
        if (StringUtil.notNil(headers)) {
            String[] headersArr = headers.split(DELIMITER);
            for (String header : headersArr) {
                String[] headerParts = header.split(EQUAL, 2);
                headersMap.put(headerParts[0].trim(), headerParts[1]);
            }
        }
        return headersMap;
    }

}
