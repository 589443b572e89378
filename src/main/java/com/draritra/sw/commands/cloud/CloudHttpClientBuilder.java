/*
 * HTTP client builder for cloud API requests, using the MID's proxy when configured.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.sw.util.ConfigUtil;
import com.quavonia.mid.services.Config;
import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;

public class CloudHttpClientBuilder {

    public static HttpClientBuilder create() {
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        String proxyHost = Config.get().getProperty("mid.proxy.host");
        if (proxyHost != null && !proxyHost.trim().isEmpty())
            builder.setProxy(new HttpHost(proxyHost.trim(), ConfigUtil.getInt("mid.proxy.port", 80)));
        return builder;
    }

}
