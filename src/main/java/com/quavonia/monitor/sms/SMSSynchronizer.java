/*
 * Reads computer records from an SMS database over JDBC and queues one XML document per computer,
 * resuming each run from a stored checkpoint. run calls init, which loads the last_date and
 * last_machine parameters, and then load, which loads the field maps, processes the computers and
 * saves the checkpoint back. processComputers selects computers ordered by agent time and passes
 * each row to processComputer. processComputer fills a fresh document from the child-table maps
 * and the software list and hands it to insertQueue. The checkpoint lives in fLatestDate and
 * fLastMachineID, and the current computer in fMachineID and fRoot, which the per-computer helpers
 * all read.
 */
package com.quavonia.monitor.sms;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.monitor.AJDBCSynchronizer;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.quavonia.monitor.map.RemoteImportMap;
import com.quavonia.monitor.map.RemoteImportMapField;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SMSSynchronizer extends AJDBCSynchronizer implements IECC {

	private static final Logger fLogger = LoggerFactory.getLogger(SMSSynchronizer.class);
	
	private static final String PARM_AGENT_ID = "agent_id";
	
	// for last_date param
	private static final String LAST_DATE = "last_date";
	
	// for last_machine param
	private static final String LAST_MACHINE = "last_machine";
	
	// synchronizer definitions
	private static final String WMI_SMS = "wmi.sms";
	private static final String MS_SMS = "MS SMS";
	
	// microsoft fields
	private static final String MACHINE_ID = "MachineID";
	private static final String AGENT_TIME = "AgentTime";
	private static final String AGENT_ID = "AgentID";
	
	// microsoft tables
	private static final String DISC_ITEM_AGENTS = "DiscItemAgents";
	private static final String SYSTEM_DISC = "System_DISC";
	private static final String SYSTEM_DATA = "System_DATA";
	/** table for computers **/
	private static final String COMPUTER_SYSTEM_DATA = "Computer_System_DATA";
	/** table for software **/
	private static final String ADD_REMOVE_PROGRAMS_DATA = "Add_Remove_Programs_DATA";
	
	private static final String AR_DISPLAY_NAME = "DisplayName00";
	private static final String AR_VERSION = "Version00";
	private static final String AR_PUBLISHER = "Publiser00";
	private static final String S_NAME = "Name0";
	
	/**
	 * Both fragments open a parenthesis that buildConditionStatement must close itself.
	 */
	private static final String AND = " AND (";
	private static final String WHERE = " WHERE (";
	
	/**
	 * Checkpoint: the largest AgentTime processed, in epoch milliseconds; zero when no last_date
	 * was stored or it failed to parse.
	 */
	private long fLatestDate;
	
	/**
	 * Machine ID of the last computer processed; it separates computers that share the checkpoint
	 * time.
	 */
	private String fLastMachineID;
	
	/**
	 * Machine ID of the computer being built; it must be set before updateLastScan and the
	 * child-table and software queries, which all read it.
	 */
	private String fMachineID;

	//==============================================================================================
	
	/**Constructor */
	public SMSSynchronizer(String sysid, Hashtable props, int intervalSeconds) {
		
		super(sysid, props, intervalSeconds);

	}

	public void run(){
		
		// init always returns true, so load always runs.
		if ( !init())
			return;
		
		load();
	}
	
	/** Initializes variables: LatestDate and LastMachineID. */
	private boolean init(){
		
		String lastDate = getParameter(LAST_DATE);
		if ( !StringUtil.nil( lastDate)){
			
			fLatestDate = parseDate( lastDate);
			
		}
		
		fLastMachineID = getParameter(LAST_MACHINE);
		
		return true;
	}
	
	
	/** Loads the computers and stores the last date and machine processed. */
	public void load(){
		
		if (!isConnected()) {
			
			fLogger.info("Not connected to jdbc source");
			return;
			
		}

		RemoteImportMap rim = new RemoteImportMap();

		// load component definitions
		fMaps = rim.loadMap("SMS." + COMPUTER_SYSTEM_DATA);
		// Without the maps no computer could be filled in, so the run stops before the checkpoint
		// is touched.
		if (rim.hadError()) {

			fLogger.info("Encountered error when loading maps, returning");
			return;

		}

		fProcessed = processComputers();
		
		// last_date is written even when no row was read; with fLatestDate still zero, the stored
		// value is the formatted epoch time.
		Date d = new Date( fLatestDate);

		String lastDate = fSQLFormatter.format( d);

		updateParameter( LAST_DATE, lastDate);

		// This may be null when no computer was processed and none was stored before.
		updateParameter( LAST_MACHINE, fLastMachineID);

	}
	
	
	/** Processes the computers. */
	private int processComputers(){
		
		JDBCRowSet rs = new JDBCRowSet( fConnection);
		
		String agentId  = getParameter( PARM_AGENT_ID);
		
		String select = buildSelectStatement( fLatestDate, fLastMachineID, agentId);
		
		fLogger.info( "Selecting computers newer than " + new Date( fLatestDate));
		
		fLogger.info( select);
		
		rs.query( select);
		
		int rows = 0;
		
		while ( rs.next()) {

			try {
				
				processComputer( rs);
				
			}
			catch( Exception e){

				fLogger.error( e);

				// A failing computer stops the whole run instead of being skipped, and it is not
				// counted in rows.
				break;

			}
			
			// rows is incremented before the comparison, so with fMaxRows of 3 the loop stops
			// right after the third computer; a fMaxRows of zero or less never matches and puts no
			// cap on the run.
			if ( ++rows == fMaxRows)
				
				break;
			
			if (( rows % 25) == 0)
				
				fLogger.info( "Processed: " + rows);

		}
		
		rs.close();
		
		return rows;
		
	}
	
	/** Processes a computer. */
	private void processComputer( JDBCRowSet rs){
	
		Document d = XMLUtil.newDocument("wmi");

		// fRoot is the shared root that processChildTable and getSoftware append to, so it is
		// replaced for each computer.
		fRoot = d.getDocumentElement();
		
		fMachineID = rs.getValue( MACHINE_ID);
		
		String machineName = rs.getValue( S_NAME);
		
		fLogger.info( "Processing " + machineName);
		
		// The checkpoint is advanced only after the child data is gathered, near the end.
		
		// process child tables
		Iterator i = fMaps.keySet().iterator();
		
		while ( i.hasNext()){
			
			String name = ( String) i.next();
			
			processChildTable(( RemoteImportMap)fMaps.get( name));
			
		}
		
		getSoftware();
		
		fRoot.setAttribute( "disk_adjustment", new Long( fDiskAdjustment).toString());
		
		fRoot.setAttribute( "ram_adjustment", new Long( fRamAdjustment).toString());

		fRoot.setAttribute( "ignore_mac", "true");

		fRoot.setAttribute( "discovery_source", MS_SMS);

		// In simulate mode the document is built but not queued.
		if ( !fSimulate)
			
			insertQueue( d);

		updateLastScan( rs);

	}
	
	private void updateLastScan( JDBCRowSet rs){
		
		String timeKey = rs.getValue(AGENT_TIME);
		
		long lDate = parseDate( timeKey);
		
		fLogger.info( "LastKey has a date of " + new Date( lDate) + " on machine " + fMachineID);

		// fLatestDate only moves forward, but fLastMachineID always takes the current machine;
		// since rows are ordered by AgentTime, the last one processed carries the newest time.
		if ( lDate > fLatestDate){
			
			fLatestDate = lDate;
			
			Date d = new Date( fLatestDate);

			fLogger.info( "Latest date: " + d.toString());
			
		}
		
		fLastMachineID = fMachineID;
		
	}
	
	/**
	 * Returns zero when the text does not parse; updateLastScan then keeps the old checkpoint, and
	 * buildConditionStatement treats a checkpoint below one as none.
	 */
	private long parseDate( String sqlDate){
		
		long answer = 0;
		
		Date dt = null;
		
		try {

			dt = fSQLFormatter.parse( sqlDate);

			answer = dt.getTime();

		}
		catch( ParseException e){

			fLogger.error( e);

		}
		
		return answer;
		
	}

	/** Processes child tables. */
	private void processChildTable(RemoteImportMap m){

		String tableName = m.getName();
		
		JDBCRowSet rs = new JDBCRowSet( fConnection);
		
		String queryString = "SELECT * FROM " 
			+ getLongName( tableName, "SMS") +
			" WHERE " + MACHINE_ID + " = "
			+ sqlLiteral( fMachineID);
		
		rs.query( queryString);
		
		// A computer with no row in this table adds nothing to its document.
		if ( !rs.next()){
			
			rs.close();
			
			return;
			
		}
		
		String childNode = m.getCoalesce();
		
		Element parent = fRoot;
		
		// Without a coalesce name the fields go straight onto the root and only the first row is
		// used; with one, each row gets its own element of that name, the first built here and the
		// rest in the loop below.
		if ( !StringUtil.nil(childNode)){
			
			parent =  fRoot.getOwnerDocument().createElement(childNode);
			
			fRoot.appendChild( parent);
			
		}
		
		createXML( parent, rs, m.getVarMap());
		
		if (parent != fRoot){

			while ( rs.next()){
				parent = fRoot.getOwnerDocument().createElement(childNode);

				fRoot.appendChild( parent);
				
				createXML( parent, rs, m.getVarMap());

			}

		}
		
		rs.close();
		
	}
	
	/** Creates the XML. */
	private void createXML( Element root, JDBCRowSet rs, ArrayList map){
		
		// Each map entry names the column to read (getElementName) and the node to write it as
		// (getFieldName).
		for ( int i = 0; i < map.size(); i++){
			
			RemoteImportMapField fm = ( RemoteImportMapField) map.get( i);
			
			String nodeName = fm.getFieldName();
			
			String columnName = fm.getElementName();
		
			String s = rs.getValue( columnName);
			
			appendValue( root, nodeName, s);
		
		}
		
	}

	/** Gets the software list. */
	private void getSoftware(){
		
		HashMap hProcessed = new HashMap();
		
		String select = "SELECT DISTINCT" +
				" * FROM " + ADD_REMOVE_PROGRAMS_DATA + 
				" WHERE " + MACHINE_ID +
				" = " + sqlLiteral( fMachineID);
		
		JDBCRowSet rs = new JDBCRowSet( fConnection);
		
		rs.query( select);
		
		while ( rs.next()){
			
			String name = cleanupName( rs.getValue( AR_DISPLAY_NAME));
			
			String version = rs.getValue( AR_VERSION);
			
			// Rows whose name cleans up to nothing are dropped.
			if ( StringUtil.nil(name))
				
				continue;
			
			if ( !StringUtil.nil( version)){
				
				// A version containing a comma drops the whole row, not just the version.
				if ( version.indexOf( ",") > -1)
					// versions containing a comma are skipped
					continue;
					
				version = cleanupVersion( version);
				
			}
			
			// The name_version key removes rows that SELECT DISTINCT keeps because other columns
			// differ, and versions that clean up to the same two parts; with no version the key
			// ends in "null".
			if ( !hProcessed.containsKey( name + "_" + version)){
				
				Element parent = fRoot.getOwnerDocument().createElement("product");
				
				fRoot.appendChild( parent);
				
				String vendor = rs.getValue( AR_PUBLISHER);
				
				if ( !StringUtil.nil(vendor))
					
					vendor = vendor.trim();
				
				appendValue( parent, "name", name);
				
				appendValue( parent, "version", version);
				
				appendValue( parent, "vendor", vendor);

				hProcessed.put( name + "_" + version, "true");
				
			}
			
		}
		
		rs.close();
		
	}

	@Override
	public String getMonitorName(){

		return "SMSSynchronizer";
		
	}
	
	/** Cleans up the name. */
	private String cleanupName( String name){
		
		if ( StringUtil.nil(name))
			
			return null;
		
		StringBuilder sbuf = new StringBuilder();
		
		String ourName = name;
		
		// Trademark and registered markers are removed in both cases, e.g. "Foo(tm)  Tool?"
		// becomes "Foo  Tool?", then "Foo  Tool" once the '?' is dropped, then "Foo Tool".
		ourName = ourName.replaceAll( "\\(tm\\)", "");
		
		ourName = ourName.replaceAll( "\\(TM\\)", "");
		
		ourName = ourName.replaceAll( "\\(r\\)", "");
		
		ourName = ourName.replaceAll( "\\(R\\)", "");
		
		for ( int i = 0; i < ourName.length(); i++){
			
			char c = ourName.charAt( i);

			// Only printable ASCII from 32 to 126 is kept, minus '?'; a name with nothing left
			// becomes null.
			if (( c == '?') || ( c < 32) || ( c > 126))
				
				continue;
			
			sbuf.append( c);
			
		}

		if ( sbuf.length() > 0){
			
			ourName = sbuf.toString();
			
			// Each pair of spaces becomes one in a single pass, so three spaces leave two.
			ourName = ourName.replaceAll( "  ", " ");
			
			ourName = ourName.trim();
			
		} else
			
			ourName = null;
		
		return ourName;
		
	}
	
	
	/** Cleans up the version. */
	private String cleanupVersion( String version){
		
		if ( StringUtil.nil( version))
			
			return null;
		
		StringBuilder sbuf = new StringBuilder();
		
		for ( int i = 0; i < version.length(); i++){
			
			char c = version.charAt( i);
			
			// Only digits, dots and spaces survive, e.g. "10.2.3 (beta)" keeps "10.2.3 " and "v2"
			// keeps "2".
			if (( c == ' ') || ( c == '.') || Character.isDigit(c))
				
				sbuf.append( c);
			
		}
		
		if ( sbuf.length() <= 0)
			
			return null;
		
		String newVersion = sbuf.toString();
		
		newVersion = newVersion.trim();	// remove spaces at beginning or end
		
		newVersion = newVersion.replaceAll( "  ", " ");
		
		// Spaces become dots, so "1 2 3" reads as 1.2.3; beyond two parts only the first two are
		// kept, so "10.2.3" gives "10.2". A version made only of spaces yields an empty string,
		// not null.
		newVersion = newVersion.replaceAll( " ", ".");
		
		String [] splitnewVersion = newVersion.split( "\\.");
		
		if( splitnewVersion.length > 2 )
			newVersion = splitnewVersion[0] + "." + splitnewVersion[1]; //Only use first two parts of version
		
		return newVersion;
		
	}

	/**
	 *  Builds the select statement with its join, condition and order by parts.
	 * 
	 *
	 * @param ld     the last date time processed on the last run
	 * 
	 * @param lastMachine     the id of the last machine processed on the last run
	 * 
	 * @param agentId		the agent id to query for
	 * 
	 */
	protected String buildSelectStatement(long ld, String lastMachine, String agentId) {


		String select =	"SELECT " + makeFieldName(SYSTEM_DATA, MACHINE_ID) +
						"," + makeFieldName(SYSTEM_DISC, S_NAME) + 
						"," + makeFieldName(DISC_ITEM_AGENTS, AGENT_TIME) +
						" FROM " + SYSTEM_DISC + 
						" " + " INNER JOIN " + DISC_ITEM_AGENTS +
						" ON " + makeFieldName(SYSTEM_DISC, "ItemKey") +
						" = " + makeFieldName(DISC_ITEM_AGENTS, "ItemKey") +
						" INNER JOIN " + SYSTEM_DATA + " ON " +
						makeFieldName(SYSTEM_DISC, "SMS_Unique_Identifier0") + " = " +
						makeFieldName(SYSTEM_DATA, "SMSID0");

		// The query joins System_DISC to DiscItemAgents on ItemKey and to System_DATA on the SMS
		// identifier, then appends the filter and the ordering; ordering by AgentTime lets the
		// last row processed serve as the checkpoint.
		select = select + buildConditionStatement( ld, lastMachine, agentId) + buildOrderBy();

		return select;

	}
	
	
	/** 
	 * Builds the conditional statements
	 * 
	 * @param ld     	the last date time processed on the last run
	 * 
	 * @param lastMachine     the id of the last machine processed on the last run
	 * 
	 * @param agentId     	the users' selection of which service to query for
	 * 
	 * @return	string        	The WHERE clause, or an empty string if no condition applies
	 */
	private String buildConditionStatement(long ld, String lastMachine, String agentId){

		// Agent "*" with no checkpoint means no filter at all, so the empty string is returned.
		if ( (!StringUtil.nil( agentId)) && (agentId.equals("*") && (ld < 1))) {
			
				return "";
			
		}

		String statement = "";

		String ourAgentId = agentId;

		// An unset agent id defaults to "8".
		if( StringUtil.nil( ourAgentId ) )
			ourAgentId = "8";

		if( ourAgentId.equals("*") ){ // All agent IDs

			statement = WHERE;

			statement = statement + buildLDandMachineIdCondition(ld, lastMachine);

		}else{ 			

			// With agent "8" and a checkpoint this yields " WHERE (DiscItemAgents.AgentID = '8'
			// AND (" plus the condition plus "))", the inner parenthesis closed in this branch and
			// the outer by the final append; without a checkpoint it returns " WHERE
			// (DiscItemAgents.AgentID = '8')".
			statement = WHERE + makeFieldName(DISC_ITEM_AGENTS, AGENT_ID) + " = " + sqlLiteral(ourAgentId);

			if( ld < 1){
				
					return statement + ")";
				
			}
			
			statement = statement + AND;

			statement = statement + buildLDandMachineIdCondition(ld, lastMachine);

			statement = statement + ")";

		}

		statement = statement + ")";

		return statement;

	}
	
	/**
	 *  Builds the "order by" statement.
	 *		
	 * @return String		The "order by" part of the select statement.
	 * 
	 */
	private String buildOrderBy(){

		return " ORDER BY " + makeFieldName(DISC_ITEM_AGENTS, AGENT_TIME) + ", " + makeFieldName(SYSTEM_DATA, MACHINE_ID);

	}

	/**
	 *  Builds the statement checking for last date and last machine
	 *
	 * @param ld     long of last date time
	 * 
	 * @param lastMachine     	the id of the last machine processed on the last run
	 * 
	 * @return	string        	Condition statement including last time processed and last machine processed on that date time
	 */
	private String buildLDandMachineIdCondition(long ld, String lastMachine){

		String statement = "";

		// The condition takes computers after the checkpoint time, plus those at exactly that time
		// whose MachineID compares greater than the last one processed.
		String formattedData = fSQLFormatter.format(new Date(ld));

		statement = statement + makeFieldName(DISC_ITEM_AGENTS, AGENT_TIME) +
				" > '" + formattedData + "'";

		if( !StringUtil.nil( lastMachine)) {

			// single quotes are doubled so the value stays inside the SQL literal
			statement = statement + " OR (" + makeFieldName(DISC_ITEM_AGENTS, AGENT_TIME) +
					" = '" + formattedData + "' AND " +
					makeFieldName(SYSTEM_DATA, MACHINE_ID)
					+ " > '" + lastMachine.replace("'", "''") + "')";

		}

		return statement;

	}

	/** 
	 * 
	 * Makes field name to reference with proper table name.
	 * Example
	 * "System_DATA" + "." + "MachineID"
	 * 
	 * @param tableName     	the JDBC table name
	 * 
	 * @param fieldName     	the JDBC field name
	 * 
	 * @return	String 				table.field
	 * 
	 */
	private String makeFieldName(String tableName, String fieldName){

		return tableName + "." + fieldName;

	}

	/** Renders a value as a quoted SQL literal, doubling single quotes. */
	private String sqlLiteral(String value){

		// A null value becomes the bare keyword NULL; otherwise a'b becomes 'a''b'.
		if (value == null)
			return "NULL";

		return "'" + value.replace("'", "''") + "'";

	}
	
	@Override
	public String getInternalName() {

		return WMI_SMS;
		
	}
	
	@Override
	public String getSynchronizerId() {

		// The same label is written as discovery_source on every computer document.
		return MS_SMS;
		
	}
}
