/*
 * Pulls computer records from a LANDesk database over JDBC and turns each one into a "wmi" XML
 * document that is queued. run calls init, which reads the schema and last_date parameters. It
 * then calls load, which builds the import maps, walks the Computer table in scan-date order and
 * saves the newest HWLastScanDate as the new last_date, so the next run fetches only later scans.
 * For each computer, processComputer fills the shared fRoot element from the main map, from each
 * child table matched on Computer_Idn, and from the software suites. fRoot and fMachineID
 * therefore hold per-row state that those child queries read.
 */
package com.quavonia.monitor.LANDesk;

import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.monitor.AJDBCSynchronizer;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.quavonia.monitor.map.RemoteImportMap;
import com.quavonia.monitor.map.RemoteImportMapField;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LANDeskSynchronizer extends AJDBCSynchronizer implements IECC
{
    private static final Logger fLogger = LoggerFactory.getLogger( LANDeskSynchronizer.class );
        
    private static final String LAST_DATE = "last_date";
    private static final String SCHEMA = "schema";
    
    private static final String WMI_LANDESK = "wmi.landesk";
    private static final String LANDESK = "LANDesk";
    private static final String COMPUTER_IDN = "Computer_Idn";
    
    private static final String SUITENAME = "SuiteName";
    private static final String VERSION = "Version";
    private static final String PUBLISHER = "Publisher";
    private static final String HWLASTSCANDATE = "HWLastScanDate";
    private static final String COMPUTER = "Computer";
    
    private String fLastDate;
    private String fSchema;
    private int fSkipRows;

    // Main Computer Table
    private RemoteImportMap fMapCSD;
    private String fMachineID;
    /**
     * Read after each computer: any nonzero value stops processComputers after the current row,
     * and the count is logged at the end of load.
     */
    private int fErrorCount;
    /**
     * Epoch milliseconds of the newest HWLastScanDate seen; 0 means no earlier date, which makes
     * processComputers fetch every scanned computer.
     */
    private long fLatestDate;

    public LANDeskSynchronizer( String sysid, Hashtable props, int intervalSeconds )
    {
        super(sysid, props, intervalSeconds);
    }

    public void run()
    {
        if ( ! init() )
        {
            return;
        }
        
        load();        
    }

    private boolean init()
    {
        fSchema = getParameter( SCHEMA );
        fLastDate = getParameter( LAST_DATE );
        if ( !StringUtil.nil( fLastDate ) )
        {
            // parseDate returns 0 when the stored text does not parse, so a bad last_date acts
            // like no date at all.
            fLatestDate = parseDate( fLastDate );
        }
        return true;
    }

    /**
     * Insert records
     */
    public void load()
    {
        loadMaps();
        
        int rows = processComputers();
        
        // If no computer was processed and no last_date was stored, fLatestDate is still 0, and
        // the saved value is the epoch start as formatted by fSQLFormatter.
        Date d = new Date( fLatestDate );
        fLastDate = fSQLFormatter.format( d );
        updateParameter( LAST_DATE, fLastDate );

        sendResults();
        
        try
        {
            fConnection.close();
        }
        catch ( SQLException e )
        {
            fLogger.error(e);
        }
        
        fLogger.info("Computers processed: " + rows + ", insert failures: " + fErrorCount);
    }
                
    /**
     * @return the number of computers processed
     */
    private int processComputers()
    {
        JDBCRowSet rs = new JDBCRowSet( fConnection );
        
        // Rows without a scan date are left out, since updateTimeKey needs one to move the saved
        // date forward.
        String select = "SELECT * FROM " + getLongTable( COMPUTER ) + " WHERE (HWLastScanDate IS NOT NULL)";
        
        if ( fLatestDate > 0 )
        {
            // The comparison is strictly greater, so the computer whose date was saved last time
            // is not fetched again.
            select += " AND HWLastScanDate > '" + fSQLFormatter.format( new Date(fLatestDate) ) + "'";
        }
        
        select += " ORDER BY HWLastScanDate";

        rs.query( select );

        int rows = 0;
        int rowsSkipped = 0;
        try
        {
        while ( rs.next() )
        {
            if ( rowsSkipped < fSkipRows )
            {
                rowsSkipped++;
                continue;
            }
            
            processComputer( rs );
            
            if (fErrorCount > 0)
                break;

            rows++;

            // rows is already at least 1 here, so an fMaxRows of 0 never matches and means no
            // limit; with 100, the loop stops after the hundredth computer.
            if ( rows == fMaxRows )
            {
                break;
            }
            
            // Logs progress at 25, 50, 75 and so on.
            if ( rows % 25 == 0 )
            {
                fLogger.info("Processed: " + rows);
            }
        }
        
        }
        finally
        {
            rs.close();
        }
        return rows;
    }

    private void processComputer( JDBCRowSet rs )
    {
        Document d = XMLUtil.newDocument( "wmi" );
        // fRoot is replaced for each computer, so child tables and software append to the current
        // computer's document only.
        fRoot = d.getDocumentElement();

        // Kept in a field because processChildTable and getSoftware put it straight into their
        // WHERE clauses.
        fMachineID = rs.getValue( COMPUTER_IDN );

        updateTimeKey( rs );

        createXML( fRoot, rs, fMapCSD.getVarMap() );

        for (int i=0; i < fMapCSD.getChildren().size(); i++)
        {
            processChildTable( (String) fMapCSD.getChildren().get(i) );
        }
        
        getSoftware();
        
        fRoot.setAttribute( "ram_adjustment", new Long( fRamAdjustment).toString() );
        fRoot.setAttribute( "discovery_source", LANDESK );
        
        // With fSimulate set, the document is still built but never queued.
        if ( ! fSimulate )
        {
            insertQueue( d );
        }
    }


    private void updateTimeKey( JDBCRowSet rs )
    {
        String timeKey = rs.getValue( HWLASTSCANDATE );
        
        long lDate = parseDate( timeKey );
        
        if ( lDate > fLatestDate )
        {
            fLatestDate = lDate;
            fLogger.info("Latest date: " + timeKey);
        }
    }


    /**
     * Gives epoch milliseconds for a date in fSQLFormatter's pattern; on a ParseException it logs
     * and returns 0.
     */
    private long parseDate(String sqlDate)
    {
        long answer = 0;
        Date dt = null;
        
        try
        {
            dt = fSQLFormatter.parse( sqlDate );
            answer = dt.getTime();
            
        }
        catch ( ParseException e )
        {
            fLogger.error(e);
        }
        return answer;
    }

    private void processChildTable( String tableName )
    {
        JDBCRowSet rs  = new JDBCRowSet( fConnection );
        rs.query( "SELECT * FROM " + getLongTable( tableName ) + " WHERE " + COMPUTER_IDN + " = " + fMachineID );
        // A computer with no rows in this table adds nothing; the row set is closed before the
        // early return.
        if ( ! rs.next() )
        {
            rs.close();
            return;
        }
            
        RemoteImportMap m = (RemoteImportMap)fMaps.get(tableName);        
        // The coalesce name sets the shape. If it is empty, the first row's columns go directly on
        // fRoot. Otherwise each row gets its own element, so three rows with coalesce "disk" yield
        // three disk elements.
        String childNode  = m.getCoalesce();

        // If there is no coalesce attribute, then we are filling in varmap for the mid table
        Element parent = fRoot;
        
        // We have a coalesce node - need to iterate over records
        if ( ! StringUtil.nil( childNode ) )
        {
            parent = fRoot.getOwnerDocument().createElement( childNode );
            fRoot.appendChild( parent );
        }
        
        createXML( parent, rs, m.getVarMap() );
        
        if ( parent != fRoot )
        {
            // The first row was already consumed by the check above, so this loop starts from the
            // second row.
            while( rs.next() )
            {
                parent = fRoot.getOwnerDocument().createElement( childNode );
                fRoot.appendChild( parent );
                
                createXML( parent, rs, m.getVarMap() );
            }
        }
        
        rs.close();
    }

    private void loadMaps()
    {
        // Child table names come from the main map, and each child map is stored in fMaps under
        // its full name, which is the key processChildTable later looks up.
        fMapCSD = getMap( LANDESK + "." + COMPUTER );

        for ( int i=0; i< fMapCSD.getChildren().size(); i++)
        {
            loadMap( (String)fMapCSD.getChildren().get(i) );
        }
    }

    private void loadMap( String fullName )
    {
        fMaps.put( fullName, getMap( fullName ) );
    }

    private RemoteImportMap getMap( String tableName )
    {
        RemoteImportMap map = new RemoteImportMap();
        
        map.loadByName( tableName );
        
        return map;
    }
    
 
    /**
     * create the XML from the column values
     * 
     * @param root
     * @param rs
     * @param map
     */
    private void createXML( Element root, JDBCRowSet rs, ArrayList map )
    {
        for ( int i=0; i< map.size(); i++)
        {
            RemoteImportMapField fm = (RemoteImportMapField)map.get(i);
            
            String nodeName = fm.getFieldName();
            // getElementName supplies the column to read and getFieldName the XML node to write,
            // so each map entry pairs a node name with a column.
            String columnName = fm.getElementName();
            
            String s = rs.getValue( columnName );
            
            appendValue( root, nodeName, s );
        }
    }

    private void getSoftware()
    {
        // DISTINCT drops repeated suite, version and publisher rows; each remaining row becomes a
        // product element with name, vendor and version.
        String select = "SELECT DISTINCT SuiteName,Version,Publisher FROM " + getLongTable("AppSoftwareSuites") + " WHERE Computer_Idn = ";
        select += fMachineID;
        
        JDBCRowSet rs = new JDBCRowSet( fConnection );
        
        rs.query( select );
        
        while( rs.next() )
        {
            Element parent = fRoot.getOwnerDocument().createElement( "product" );
            fRoot.appendChild( parent );
            
            appendValue( parent, "name", rs.getValue( SUITENAME ) );
            appendValue( parent, "vendor", rs.getValue( PUBLISHER ) );
            appendValue( parent, "version", rs.getValue( VERSION ) );
        }
        
        rs.close();
    }

    public String getLongTable( String tableName )
    {
        // Strips the "LANDesk." prefix, then adds the schema if one is set: with schema "inv",
        // "LANDesk.Computer" becomes "inv.Computer", and with no schema it becomes just
        // "Computer".
        if ( tableName.startsWith( LANDESK + ".") )
        {
            tableName = tableName.substring( LANDESK.length() + 1 );
        }
        if (!StringUtil.nil( fSchema ) )
        {
            tableName = fSchema + "." + tableName;
        }
        
        return tableName;
    }

    @Override
    public String getMonitorName()
    {
        return "LANDeskSynchronizer";
    }

    @Override
    public String getInternalName()
    {
        return WMI_LANDESK;
    }

    @Override
    public String getSynchronizerId()
    {
        return LANDESK;
    }
}
