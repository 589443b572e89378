/*
 * Arguments of PING: host and number of retries.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class PingCommandArguments extends BaseCommandArguments {

    private final String host;
    private final int retryCount;

    public PingCommandArguments(ExecutionContext context, String host, int retryCount) {
        super(context);
        this.host = host;
        this.retryCount = retryCount;
    }

    public String getHost() { return host; }
    public int getRetryCount() { return retryCount; }
}
