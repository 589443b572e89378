/*
 * Key of a cached provider result: provider, user, host, pattern, step, command and arguments.
 */
package com.draritra.sw.cache;

public class ProviderResultCacheEntry {

    private final String providerName;
    private final String user;
    private final String ip;
    private final String pattern;
    private final String step;
    private final String command;
    private final String args;

    public ProviderResultCacheEntry(String providerName, String user, String ip, String pattern, String step, String command, String args) {
        this.providerName = providerName;
        this.user = user;
        this.ip = ip;
        this.pattern = pattern;
        this.step = step;
        this.command = command;
        this.args = args;
    }

    public String getProviderName() { return providerName; }
    public String getUser() { return user; }
    public String getIp() { return ip; }
    public String getPattern() { return pattern; }
    public String getStep() { return step; }
    public String getCommand() { return command; }
    public String getArgs() { return args; }

    private String key() {
        return providerName + "|" + user + "|" + ip + "|" + pattern + "|" + step + "|" + command + "|" + args;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProviderResultCacheEntry && key().equals(((ProviderResultCacheEntry) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }

    @Override
    public String toString() {
        return key();
    }
}
