/*
 * Pulls managed computers that changed since the last run from the Altiris database, turns each
 * into a "wmi" XML document and queues it. run calls init to read the saved resume key, which is
 * the last modification time in epoch seconds plus the last MAC address. processComputers then
 * queries rows ordered by time and MAC, and processComputer fills the shared fRoot document from
 * the child tables and from installed software. updateLastScan advances the key as rows arrive,
 * and run saves it back only when at least one row was processed, so the next query resumes just
 * after the last machine seen.
 */
package com.quavonia.monitor.altiris;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.monitor.AJDBCSynchronizer;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.quavonia.monitor.map.RemoteImportMap;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Altiris Synchronizer.  This synchronizes Altiris by querying the Altiris database for all
 * newly changed machines.
 *
 */
public class AltirisSynchronizer extends AJDBCSynchronizer implements IECC {
    private static final Logger fLogger = LoggerFactory.getLogger(AltirisSynchronizer.class);

    /**
     * Parameter names under which the two halves of the resume key persist between runs.
     */
    private static final String LAST_NEW_DATE    = "last_new_date"; 
    private static final String LAST_NEW_MACHINE = "last_new_machine";

    private static final String V_COMPUTER        = "vComputer";
    private static final String V_ITEM            = "vItem";
    
    private static final String GUID             = "Guid";
    private static final String RESOURCEGUID     = "_ResourceGuid";
    private static final String MAC_ADDRESS      = "MAC Address";
    private static final String B_MAC_ADDRESS_B  = "[" + MAC_ADDRESS + "]";
    
    private static final String TIMEMODIFIEDDATE = "TimeModifiedDate";
    private static final String MODIFIEDDATE =       "ModifiedDate";
    private static final String S_NAME = "Name";
    private static final String F_NAME = "Name";
    private static final String F_PUBLISHER = "Publisher";
    private static final String F_VERSION = "Version";

    public static final String ALTIRIS = "Altiris";
    public static final String ALTIRIS_INTERNAL_NAME = "wmi." + "altiris";;

    // When querying the database for new systems, store the biggest date and the build the search based on that
    private long fLatestDate;
    /**
     * Holds the MAC address of the last processed machine, not a GUID; together with fLatestDate
     * it forms the resume key used by buildSelectStatement.
     */
    private String fLastMachineID;
    private String fMachineMAC;

    // There are two "last_..." that we are looking for in this system.
    // Last date in epoch seconds

    //Used to summarize the machines imported
    private ArrayList fMachineNames;

    public AltirisSynchronizer(String sys_id, java.util.Hashtable aConfigTable, int aStaggerDelay) {
        super(sys_id, aConfigTable, aStaggerDelay);
        fMachineNames = new ArrayList();
    }
    
    public void run() {
        // init must run first so the query below uses the saved key rather than the field
        // defaults.
        init();
        if (isConnected()) {
            String mapRoot = getSynchronizerId() + "." + V_COMPUTER;
            loadMaps(mapRoot);
            
            fProcessed = processComputers();
            
            // Load up the last new date with what we found
            if (fProcessed > 0) {
    	        // Stored times are epoch seconds, so they are multiplied by 1000 for Date, e.g.
    	        // 1000 seconds becomes 1000000 milliseconds.
    	        String lastDate = Long.toString(fLatestDate);
    	        String lastDateFriendly = new Date(fLatestDate * 1000).toString();
    	        
    	        // Only reached when rows were found, so an empty run keeps the previous key
    	        // unchanged.
    	        updateParameter(LAST_NEW_DATE, lastDate);
    	        updateParameter(LAST_NEW_MACHINE, fLastMachineID);
    	        fLogger.info("Last new date, " + lastDateFriendly + "        Last new machine, " + fLastMachineID);
            }
        }
    }

    public void init() {
        // Load up parameters
        String lastDate = getParameter(LAST_NEW_DATE); //result as String
        // An empty parameter, as on a first run, leaves fLatestDate at its current value (0 for a
        // new instance), which makes buildSelectStatement drop the time filter and fetch every
        // managed computer.
        if (!(StringUtil.nil(lastDate))) { //check that string is not Nil
            fLatestDate = Long.parseLong(lastDate); //cast as an long variable
        }
        // May be empty, in which case buildSelectStatement drops the MAC tie-break and filters on
        // time alone.
        fLastMachineID = getParameter(LAST_NEW_MACHINE); //result as String
    }
    
    private int processComputers() {
        JDBCRowSet rs = new JDBCRowSet(fConnection);
        String select = buildSelectStatement(fLatestDate, fLastMachineID);
        fLogger.info("Selecting computers newer than " + new Date(fLatestDate * 1000));
        fLogger.info(select);
        rs.query(select);
        addResult("query_run", select);
        // Reset here so computers_found lists only the machines seen in this run.
        fMachineNames = new ArrayList();
        int rows = 0;
        while (rs.next()) {
            processComputer(rs);
            rows++;
            // The check follows the increment, so rows is at least 1 here; a limit of 0 or less
            // never matches and every row is read.
            if (rows == fMaxRows) {
                break;
            }
            // Logs progress every 25 rows.
            if (rows % 25 == 0)  {
                fLogger.info("Processed: " + rows);
            }
        }
        addResult("computers_found",  StringUtil.join(fMachineNames, " , "));
        return rows;
 
     }
    
    private void processComputer(JDBCRowSet rs) {
        String guid;  // String form of large number guid
        String machineName;

    	// Get the XML started
        Document d = XMLUtil.newDocument("wmi");
        // fRoot is inherited and shared with processChildTable, processSoftware and appendValue,
        // so each computer's document must be set before those calls; the next computer replaces
        // it.
        fRoot = d.getDocumentElement();
        
        // Load machine guid, etc
        guid= rs.getValue(GUID);
        machineName = rs.getValue(S_NAME);
        fLogger.info("Processing " + machineName);
        fMachineNames.add(machineName);

        // Need to store the latest date in order to reset the search key
        updateLastScan(rs);

        // Now step through all of the children tables and populate all the child data
        Iterator i = fMaps.keySet().iterator();
        while (i.hasNext()) {
            String name = (String) i.next();
            String columnName = RESOURCEGUID;
            RemoteImportMap map = (RemoteImportMap) fMaps.get(name);
            // Maps whose name contains vComputer are matched on the computer's Guid column; all
            // other child tables carry the same value in _ResourceGuid.
            if (map.getName().indexOf(V_COMPUTER) > -1) {
                columnName = GUID;
            }
            processChildTable(map, columnName, guid);
        }
        
        // Update the machines software
        processSoftware(guid);

        // Finally add all the values that came from parameter 
        fRoot.setAttribute("ram_adjustment", new Long(fRamAdjustment).toString());
        fRoot.setAttribute("disk_adjustment", new Long(fDiskAdjustment).toString());
        fRoot.setAttribute("discovery_source", getSynchronizerId());
        fRoot.setAttribute("default_class", fDefaultClass);
        
        // In simulate mode the document is still built in full but never queued.
        if (!fSimulate)
            insertQueue(d);
     }

    private void processSoftware(String machine) {
    	// Rows marked hidden = 'True' are excluded; each remaining row becomes one product element
    	// with name, vendor and version, all appended to the current fRoot.
    	String select = "SELECT * FROM " + getLongName("Inv_AeX_OS_Add_Remove_Programs")  + " WHERE " + RESOURCEGUID + " = '" + escapeSql(machine) + "' AND hidden <> 'True'";
        JDBCRowSet rs = new JDBCRowSet(fConnection);
        rs.query(select);
                
        while (rs.next()) {
            // Create the Software XML element
        	Element parent = fRoot.getOwnerDocument().createElement("product");
        	fRoot.appendChild(parent);
        	appendValue(parent, "name", rs.getValue(F_NAME));
        	appendValue(parent, "vendor", rs.getValue(F_PUBLISHER));
        	appendValue(parent, "version", rs.getValue(F_VERSION));
        }
    }
    
    private void updateLastScan(JDBCRowSet rs) {
        // TimeModifiedDate is the alias the query computes as seconds since 1970; a non-numeric
        // value makes parseLong throw NumberFormatException.
        String timeKey = rs.getValue(TIMEMODIFIEDDATE);
        long lDate = Long.parseLong(timeKey);
        if (lDate > fLatestDate) {
            fLatestDate =  lDate;          

        }
        fMachineMAC = rs.getValue(MAC_ADDRESS);
        // Overwritten on every row; because rows arrive ordered by time then MAC, the final row
        // carries both the largest time and the MAC to resume after.
        fLastMachineID = fMachineMAC;

        
    }

    public String getMonitorName() {
        return "AltirisSynchronizer";
    }

    public String getInternalName() {
        return ALTIRIS_INTERNAL_NAME;
    }
    
    public String getSynchronizerId() {
        return ALTIRIS;
    }

    // Doubles single quotes so a value can be placed inside a SQL string literal
    private static String escapeSql(String value) {
        // Doubling quotes turns O'Hara into O''Hara; a null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds the query for managed computers modified after the given time (epoch seconds).
     * Computers modified at exactly that time are included when their MAC address sorts after lastMachine.
     * 
     * @param ld
     * @param lastMachine
     * @return
     */
    private String buildSelectStatement(long ld, String lastMachine) {
        // For ld 1000 and lastMachine AA the full query ends "WHERE (IsManaged = 1 AND
        // (DATEDIFF(...) > '1000' OR (DATEDIFF(...) = '1000' AND [MAC Address] > 'AA'))) ORDER BY
        // TimeModifiedDate,[MAC Address]", so machines sharing the last timestamp are not fetched
        // twice.
        String select = "SELECT *, DATEDIFF(second, '19700101', " + "item" + "." + MODIFIEDDATE + ") AS " + TIMEMODIFIEDDATE + " FROM " 
                         + V_COMPUTER + " INNER JOIN " 
                         + V_ITEM + " AS " + "item" + " ON " + V_COMPUTER + "." + GUID + " = " + "item" + "." + GUID + " WHERE (IsManaged = 1";
        // The time filter is added only when fLatestDate is positive; with 0 the WHERE clause is
        // just IsManaged = 1.
        if (fLatestDate> 0) {
        	select += " AND (" + "DATEDIFF(second, '19700101', item." + MODIFIEDDATE + ") > '"+ld + "'";
            if (!(StringUtil.nil(lastMachine))) 
            	select = select + " OR (DATEDIFF(second, '19700101', item." + MODIFIEDDATE + ") = '"+ld + "'" + " AND " + B_MAC_ADDRESS_B + " > '" + escapeSql(lastMachine) + "')";

            select = select + ")";
        }
        // This ordering must match the resume key, since updateLastScan takes the MAC of whichever
        // row comes last.
        select = select +  ") ORDER BY " + TIMEMODIFIEDDATE  + "," + B_MAC_ADDRESS_B;
        
        return select;
    }

}
