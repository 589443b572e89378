/*
 * Resolves SNMP object identifiers against MIB modules loaded with Mibble, translating between
 * numeric arcs and symbolic names. The loader starts with bundled IANA and IETF resource
 * directories, setMibsDirectory adds file directories, and loadMib maps a file name to the module
 * name declared inside it before loading. Every lookup walks the loader's OID tree from its root
 * and stops at the deepest node the loaded MIBs know.
 */
package com.quavonia.mid.probe.snmp.api;

import com.glide.util.StringUtil;
import com.quavonia.mid.probe.snmp.OID;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibLoaderLog;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class MibbleMibManagerImpl extends MibManager {

    private static final Logger fLogger = LoggerFactory.getLogger(MibbleMibManagerImpl.class);
    private static final Pattern MIB_PROPER_NAME_PATTERN = Pattern.compile("\\s*(\\S*)\\s*DEFINITIONS.*",
	    Pattern.DOTALL);

    private MibLoader fMibLoader;
    private boolean fDebug = Config.get().getBooleanProperty(MIDConfigParameter.DEBUG, false);

    public MibbleMibManagerImpl() {
	fMibLoader = new MibLoader();
	fMibLoader.addResourceDir("mibs/iana");
	fMibLoader.addResourceDir("mibs/ietf");
    }

    @Override
    public void setMibsDirectory(File dir) {
	fMibLoader.addDir(dir);
    }

    /**
     * Checks each loader directory in order for a readable file named mib and takes the module
     * name from the first non-comment line shaped like "NAME DEFINITIONS ...". A file with no such
     * line moves the search on to the next directory, but a match with an empty name ends the
     * search with an empty result.
     */
    private Optional<String> getProperNameOfMib(String mib) {
	File[] mibDirs = fMibLoader.getDirs();
	if (mibDirs == null) {
	    return Optional.empty();
	}
	for (File dir : mibDirs) {
	    if ((dir == null) || !dir.isDirectory()) {
		continue;
	    }
	    File mibFile = new File(dir, mib);
	    if (!mibFile.exists() || !mibFile.isFile() || !mibFile.canRead()) {
		continue;
	    }
	    try (Scanner scanner = new Scanner(mibFile);) {
		while (scanner.hasNextLine()) {
		    String line = scanner.nextLine();
		    // just in case... trim the line
		    line = line.trim();
		    // skip comments
		    if (line.startsWith("--")) {
			continue;
		    }

		    // if we have a match, return it
		    Matcher m = MIB_PROPER_NAME_PATTERN.matcher(line);
		    if (m.find()) {
			String properName = m.group(1);
			if (StringUtil.notNil(properName)) {
			    return Optional.of(properName);
			}

			return Optional.empty();
		    }
		}
	    } catch (FileNotFoundException fnfe) {
		// empty catch. If the file wasn't found, continue in hope we will find some other
		// file in the remaining mibs.dir dirs.
	    }
	}
	return Optional.empty();
    }

    @Override
    public void loadMib(String mib) throws MibManagerException, IOException {
	// When no file declares a module name, the given string goes to the loader unchanged.
	Optional<String> properMibName = getProperNameOfMib(mib);
	if(properMibName.isPresent()) {
	    mib = properMibName.get();
	}

	try {
	    fMibLoader.load(mib);
	    if (fDebug) {
		fLogger.info("Loaded MIB: " + mib);
	    }
	} catch (Exception e) {
	    // Every load failure is rethrown as MibManagerException; only Mibble's loader errors carry
	    // per-entry messages, and all others get an empty list.
	    MibManagerException mme = new MibManagerException(e);
	    if (e instanceof MibLoaderException) {
		mme.setErrorList(getMIBLoaderLog(((MibLoaderException) e).getLog()));
	    } else {
		mme.setErrorList(Collections.EMPTY_LIST);
	    }
	    throw mme;
	}
    }

    @Override
    public List<String> getPossibleChildren(OID oid) {
	if (oid == null) {
	    return new ArrayList<>();
	}

	// Children come from the deepest known node, so an OID with unknown trailing arcs lists the
	// children of its longest known prefix.
	ObjectIdentifierValue[] oivs = getOivForOid(oid).getAllChildren();
	List<String> result = new ArrayList<String>();
	for (int k = 0; k < oivs.length; k++) {
	    ObjectIdentifierValue oiv = oivs[k];
	    String oivName = oiv.getName();
	    int oivNum = oiv.getValue();
	    if (oivName == null)
		oivName = Integer.toString(oivNum);
	    result.add(oivName);
	}

	return result;
    }

    /**
     * Climbs from the deepest known node until a node whose symbol is a table, then counts that
     * node and its ancestors, less one; for example, a table node with two ancestors gives 2.
     * Returns 0 when no ancestor is a table.
     */
    public int getTableOffset(OID oid) {
	ObjectIdentifierValue current = getOivForOid(oid);
	while (current != null) {
	    MibValueSymbol s = current.getSymbol();
	    if (s != null && s.isTable()) {
		int result = -1; // Make OID into row oid (remove final "column" element (x.1.y -> x.1)
		while (current != null) {
		    ++result;
		    current = current.getParent();
		}
		return result;
	    }
	    current = current.getParent();
	}
	return 0;
    }

    @Override
    public int[] parse(String[] strIDs) throws MibManagerException {
	if ((strIDs == null) || (strIDs.length == 0)) {
	    return null;
	}
	int[] result = new int[strIDs.length];
	ObjectIdentifierValue current = null;
	int i;
	// The first element always resolves to the root node, whatever its value, and each later
	// element selects a child by number or by name. A number with no child stops the walk, and
	// every remaining element must then be numeric; an unknown name always throws.
	for (i = 0; i < strIDs.length; i++) {
	    String childName = strIDs[i];
	    if (NUMERIC.matcher(childName).matches()) {
		result[i] = Integer.parseInt(childName);
		current = (current == null) ? fMibLoader.getRootOid() : current.getChildByValue(result[i]);
		if (current == null)
		    break;
	    } else {
		current = (current == null) ? fMibLoader.getRootOid() : current.getChildByName(childName);
		if (current == null)
		    throw new MibManagerException("Invalid OID spec element: " + childName);
		result[i] = current.getValue();
	    }
	}
	// Handle the remaining elements
	for (; i < strIDs.length; i++) {
	    String childName = strIDs[i];
	    if (!NUMERIC.matcher(childName).matches())
		throw new MibManagerException("Invalid OID spec element: " + childName);
	    result[i] = Integer.parseInt(childName);
	}

	return result;
    }

    @Override
    public String[] format(int[] numIDs) {
	if (numIDs == null) {
	    return null;
	}
	String[] result = new String[numIDs.length];
	ObjectIdentifierValue current = null;
	int i;
	// Names follow the tree until a number has no matching child, so an arc the MIBs don't define,
	// such as a row index, is kept as its decimal string.
	for (i = 0; i < numIDs.length; i++) {
	    current = (current == null) ? fMibLoader.getRootOid() : current.getChildByValue(numIDs[i]);
	    if (current == null)
		break;
	    result[i] = current.getName();
	}
	// Handle the remaining elements
	for (; i < numIDs.length; i++) {
	    result[i] = Integer.toString(numIDs[i]);
	}

	return result;
    }

    private List<String> getMIBLoaderLog(MibLoaderLog mll) {
	List<String> result = new ArrayList<String>();

	StringBuilder sb = new StringBuilder();
	for (@SuppressWarnings("unchecked")
	Iterator<MibLoaderLog.LogEntry> it = mll.entries(); it.hasNext();) {
	    MibLoaderLog.LogEntry le = it.next();
	    sb.append("---");
	    sb.append("line ");
	    sb.append(le.getLineNumber());
	    sb.append(", column ");
	    sb.append(le.getColumnNumber());
	    sb.append(": ");
	    sb.append(le.getMessage());
	    result.add(sb.toString());
	    sb.setLength(0);
	}
	return result;
    }

    /**
     * Index 0 is never looked up: the walk starts at the root and follows arcs from index 1. When
     * an arc has no child it returns the last node found, so an unknown final arc yields its
     * parent.
     */
    private ObjectIdentifierValue getOivForOid(OID oid) {
	ObjectIdentifierValue oiv = fMibLoader.getRootOid();

	int[] oidInts = oid.getNumericIDs();
	for (int i = 1; i < oidInts.length; i++) {
	    ObjectIdentifierValue tmp = oiv.getChildByValue(oidInts[i]);
	    if (tmp == null) {
		return oiv;
	    }
	    oiv = tmp;
	}

	return oiv;
    }
}
