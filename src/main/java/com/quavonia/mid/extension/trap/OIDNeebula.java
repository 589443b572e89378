package com.quavonia.mid.extension.trap;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.snmp.OID;

import java.util.regex.Pattern;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;

public class OIDNeebula extends OID {

    private static final String OID_REGEX = "^1\\.3\\.6\\.1\\.((\\d)+\\.)*\\d+$";

    private static final Pattern pattern = Pattern.compile("^1\\.3\\.6\\.1\\.((\\d)+\\.)*\\d+$");

    /**
     * Construct from the given string.
     * If the string looks like an OID then convert from string OID to internally stored integer OID.
     * Otherwise, store the string as the key.
     * @param oid
     */
    public OIDNeebula(String oid) {
        super(oid);
    }

    /**
     * Fills fNumIDs for an OID that matches the pattern and fStrIDs otherwise; example
     * ".1.3.6.1.2" becomes {1,3,6,1,2}, and "sysName" becomes {"sysName"}.
     */
    @Override
    protected void init(String oid) {
        if (StringUtil.nil(oid))
            throw new IllegalArgumentException("Parameter oid may not be nil!");

        String mungedOID = oid;

        //Munge the OID.  Remove leading '.'
        if (mungedOID.charAt(0) == '.')
            mungedOID = mungedOID.substring(1);

        if (isOID(mungedOID))  {
            mungedOID = fixOID(mungedOID);
            String[] parts = mungedOID.split("\\.");
            fNumIDs = new int[parts.length];
            for (int i=0;i<parts.length;i++) fNumIDs[i] = Integer.parseInt(parts[i]);
        } else {
            String[] parts = mungedOID.split("\\.");
            fStrIDs = parts;
        }
    }

    private boolean isOID(String key) {
        return pattern.matcher(key).matches();
    }

    /**
     * Example: "1.3.6.1.2.1.1.3.0" becomes "1.3.6.1.2.1.1.3", while "1.3.6.1.4.0.0" keeps both
     * zeros.
     */
    private String fixOID(String oid) {
        String
            fixedOID;

        if (oid.endsWith(".0")) {
            if (!oid.endsWith(".0.0")) {
                 fixedOID = oid.substring(0, oid.length()-2);
            } else {
                fixedOID = oid;
            }
        } else {
            fixedOID = oid;
        }

        return fixedOID;
    }

    public String toEmsString(PDU pdu, int version) {
        if (fStrIDs != null) {
            return toNameString();
        }

        // For a v1 PDU whose generic trap value is anything but 6, this label wins over every OID
        // check below.
        if (pdu instanceof PDUv1) {
            PDUv1
              pduv1 = (PDUv1)pdu;
            String
              genericTrap = String.valueOf(pduv1.getGenericTrap());

            if (!genericTrap.equals("6")) {
                return "SNMPv1 Generic Trap";
            }
        }

        // Example: 1.3.6.1.4.1.9.9.1 gives "Trap From Enterprise 9"; this check runs before the
        // ten-part one.
        if (fNumIDs.length > 6 && fNumIDs[4] == 4 && fNumIDs[5] == 1) {
            return "Trap From Enterprise "+fNumIDs[6];
        }

        // Only exactly ten components 1.3.6.1.6.3.1.1.5.x match, and the caller's version decides
        // between the v3 and v2 label.
        if (fNumIDs.length == 10 && fNumIDs[4] == 6 &&
            fNumIDs[5] == 3 && fNumIDs[6] == 1 &&
            fNumIDs[7] == 1 && fNumIDs[8] == 5) {
            if (version == 3)
                return "SNMPv3 Generic Trap";
            return "SNMPv2 Generic Trap";
        }

        return toNameString();
    }

    @Override
    public String toNameString() {
        StringBuilder
            result = new StringBuilder();

        String[]
          IDs = getStringIDs();

        if (IDs == null) {
            return "";
        }
        // If the last element is not numeric, it is returned alone; example {"system","sysName"}
        // gives "sysName".
        if (!StringUtil.isNumeric(IDs[IDs.length-1])) {
            return IDs[IDs.length-1];
        }
        for (int i=0;i<IDs.length;i++) {
            if (i>0) {
                result.append(".");
            }
            result.append(IDs[i]);
        }
        return result.toString();
    }

    /**
     * Unlike toNameString, always joins every element with dots, even when the last one is a name.
     */
    public String toFullString() {
        final StringBuilder
             result = new StringBuilder();

        final String[]
           IDs = getStringIDs();

        if (IDs == null) {
            return "";
        }
        for (int i=0;i<IDs.length;i++) {
            if (i>0) {
                result.append(".");
            }
            result.append(IDs[i]);
        }
        return result.toString();
    }

}
