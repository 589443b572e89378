/*
 * Forward DNS scanner: resolves the name_to_resolve parameter to its addresses on the shared
 * lookup pool, with the phases of the reverse scanner DNS. OPEN when at least one address was
 * found; info adds ip_addresses (comma separated). Parameter DNS_timeoutMS bounds the wait
 * (default 5000).
 */
package com.quavonia.mid.probe.shazzam.scanners;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.Callable;

public class ResolveDNS extends DNS {
    private String fName;

    @Override
    public void init(Map params) {
        if (params.get("ip_address") == null)
            params.put("ip_address", "0.0.0.0");
        super.init(params);
        fName = getParamAsString(params, "name_to_resolve", null);
    }

    @Override
    protected Callable<String> lookup() {
        final String name = fName;
        return () -> {
            StringBuilder sb = new StringBuilder();
            for (InetAddress a : InetAddress.getAllByName(name))
                sb.append(sb.length() > 0 ? "," : "").append(a.getHostAddress());
            return sb.toString();
        };
    }

    @Override
    protected String accept(String answer) {
        return answer == null || answer.isEmpty() ? null : answer;
    }

    @Override
    protected String infoKey() {
        return "ip_addresses";
    }
}
