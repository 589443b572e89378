/*
 * AWS SDK client settings of the MID: the MID's HTTP proxy, when configured, and its timeouts.
 */
package com.draritra.sw.commands.cloud;

import com.amazonaws.ClientConfiguration;
import com.draritra.sw.util.ConfigUtil;
import com.quavonia.mid.services.Config;

public class AwsClientConfiguration extends ClientConfiguration {

    public AwsClientConfiguration() {
        String proxyHost = Config.get().getProperty("mid.proxy.host");
        if (proxyHost != null && !proxyHost.trim().isEmpty()) {
            setProxyHost(proxyHost.trim());
            setProxyPort(ConfigUtil.getInt("mid.proxy.port", 80));
            String user = Config.get().getProperty("mid.proxy.username");
            if (user != null) {
                setProxyUsername(user);
                setProxyPassword(Config.get().getProperty("mid.proxy.password"));
            }
        }
        setConnectionTimeout(ConfigUtil.getInt("mid.cloud.request.connect_timeout", 60000));
        setSocketTimeout(ConfigUtil.getInt("mid.cloud.request.socket_timeout", 60000));
    }

}
