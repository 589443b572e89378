/*
 * Finds the AWS service and region in an endpoint host name, e.g. ec2.us-east-1.amazonaws.com
 * gives (ec2, us-east-1); global endpoints (iam.amazonaws.com) get us-east-1.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.sw.util.StringPair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AWSHostParser {

    private static final Pattern REGION = Pattern.compile("[a-z]{2}(-gov)?-[a-z]+-\\d+");

    /** (service, region), or null when the host is not an AWS endpoint. */
    public static StringPair parseHost(String host) {
        if (host == null)
            return null;
        String h = host.toLowerCase();
        if (!h.endsWith(".amazonaws.com") && !h.endsWith(".amazonaws.com.cn"))
            return null;
        String[] tokens = h.split("\\.");
        String service = tokens[0];
        String region = "us-east-1";
        for (String t : tokens) {
            Matcher m = REGION.matcher(t);
            if (m.matches())
                region = t;
        }
        if (service.startsWith("s3"))
            service = "s3";
        else if (REGION.matcher(service).matches() && tokens.length > 1)
            service = tokens[1];
        return new StringPair(service, region);
    }
}
