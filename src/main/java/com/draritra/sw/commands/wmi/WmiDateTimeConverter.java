/*
 * Converts WMI CIM_DATETIME values (yyyymmddHHMMSS.mmmmmmsUUU, UUU = UTC offset in minutes)
 * to epoch milliseconds.
 */
package com.draritra.sw.commands.wmi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WmiDateTimeConverter {

    /** Epoch milliseconds; IllegalArgumentException when the value is not a CIM_DATETIME. */
    public static long convertWMITimeToEpochMilli(String wmiTime) {
        if (wmiTime == null || wmiTime.length() < 14)
            throw new IllegalArgumentException("Not a WMI date: " + wmiTime);
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long millis = f.parse(wmiTime.substring(0, 14)).getTime();
            if (wmiTime.length() >= 21 && wmiTime.charAt(14) == '.')
                millis += Long.parseLong(wmiTime.substring(15, 21)) / 1000;
            if (wmiTime.length() >= 25) {
                int offset = Integer.parseInt(wmiTime.substring(22, 25));
                millis -= (wmiTime.charAt(21) == '-' ? -offset : offset) * 60000L;
            }
            return millis;
        } catch (ParseException | NumberFormatException e) {
            throw new IllegalArgumentException("Not a WMI date: " + wmiTime, e);
        }
    }
}
