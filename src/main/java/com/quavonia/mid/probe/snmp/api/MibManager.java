/*
 * Translates OIDs between name form (mgmt.mib-2.system.sysDescr) and numeric form against the
 * MIB modules loaded from the MIBs directory. newInstance gives the Mibble-based implementation;
 * Snmp4jMibManagerImpl is the alternative on the SNMP4J SMI compiler.
 */
package com.quavonia.mid.probe.snmp.api;

import com.quavonia.mid.probe.snmp.OID;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public abstract class MibManager {

    /** An OID element that is a number rather than a name. */
    protected static final Pattern NUMERIC = Pattern.compile("\\d+");

    public static MibManager newInstance() {
        return new MibbleMibManagerImpl();
    }

    public abstract void setMibsDirectory(File dir);

    public abstract void loadMib(String mib) throws MibManagerException, IOException;

    public abstract List<String> getPossibleChildren(OID oid);

    public abstract int[] parse(String[] strIDs) throws MibManagerException;

    public abstract String[] format(int[] numIDs) throws MibManagerException;
}
