/*
 * HTTP client builder for cloud API requests, using the MID's proxy, and its user name and
 * password, when configured.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.sw.util.ConfigUtil;
import com.quavonia.mid.services.Config;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

public class CloudHttpClientBuilder {

    public static HttpClientBuilder create() {
        HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
        String proxyHost = Config.get().getProperty("mid.proxy.host");
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            HttpHost proxy = new HttpHost(proxyHost.trim(), ConfigUtil.getInt("mid.proxy.port", 80));
            builder.setProxy(proxy);
            String proxyUser = Config.get().getProperty("mid.proxy.username");
            if (proxyUser != null && !proxyUser.isEmpty()) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyUser, Config.get().getProperty("mid.proxy.password")));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return builder;
    }

}
