/*
 * Makes the HTTP request of an HTTP command from the MID host and returns the response body.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.HttpCommandArguments;
import com.draritra.sw.commands.cloud.CloudHttpClientBuilder;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class UnixHttpCommand {

    public String execute(HttpCommandArguments input) {
        String method = input.getMethodType() == null || input.getMethodType().isEmpty() ? "GET" : input.getMethodType().toUpperCase();
        RequestBuilder builder = RequestBuilder.create(method).setUri(input.getUrl());
        if (input.getContent() != null && !input.getContent().isEmpty()) {
            StringEntity entity = new StringEntity(input.getContent(), StandardCharsets.UTF_8);
            if (input.getContentType() != null)
                entity.setContentType(input.getContentType());
            builder.setEntity(entity);
        }
        if (input.getHeaders() != null) {
            for (Map.Entry<String, String> h : input.getHeaders().entrySet())
                builder.addHeader(h.getKey(), h.getValue());
        }
        try (CloseableHttpClient client = CloudHttpClientBuilder.create().build()) {
            HttpResponse response = client.execute(builder.build());
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300)
                throw new CommandFailureException(ExceptionCode.HTTP_REQUEST_FAILURE_WITH_STATUS_CODE, input.getUrl(), status);
            return body;
        } catch (IOException e) {
            throw new CommandFailureException(e, ExceptionCode.HTTP_REQUEST_FAILED, input.getUrl(), e.getMessage());
        }
    }
}
