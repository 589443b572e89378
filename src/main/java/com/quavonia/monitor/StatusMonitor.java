package com.quavonia.monitor;

import com.glide.util.Guid;
import com.glide.util.HostUtil;
import com.glide.util.MarkupWriter;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.AMetricEvent;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MemoryPerfMetricEvent;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.events.SendStatusEvent;
import com.quavonia.mid.events.StatusGatheringEvent;
import com.quavonia.mid.events.StatusUpdateEvent;
import com.quavonia.mid.performance_metrics.PerformanceMetrics;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Packages;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.hyperic.sigar.Cpu;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Monitor to collect MID Server status and statistics
 * 
 */
public class StatusMonitor extends AMonitor implements IMIDServerEventListener
{
    /**
     * Logger
     */
    private static final Logger fLogger = LoggerFactory.getLogger( StatusMonitor.class );   
      
    /**
     * Top level Group to place name value pairs in
     */
    private static final String TOP_LEVEL_GROUP = "    -=<top.level.group>=-"; 
   
    private static final String MID_SERVER_XMLSTATS = "MID Server XMLStats"; 
    
    private static final String QUEUE_STATS = "queue.stats";
    
    /**
     * Standard datetime format
     */
    private static final String STANDARD_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Collector Timer Name - The collect timer peridially issues "get" requests for
     * various dynamic system attributes (cpu, threads, memory, etc)
     */
    private static final String COLLECTOR_THREAD_NAME = "Collector";
    
    /**
     * Status monitor name
     */
    public static final String STATUS_MONITOR = "StatusMonitor";
    
    /**
     * Status
     * Stores name-value pairs organized in groups
     */
    private Map fStats = new HashMap();
    
    /**
     * Performance metrics
     */
    private PerformanceMetrics fPerfMetrics = new PerformanceMetrics();
        
    /**
     * Main status collector timer
     */
    private Timer fCollectorTimer;
    
    /**
     * Config parameters
     */
    private Config fConfig;

    /**
     * Constructor
     * 
     * @param sysid the system ID
     * @param props the status monitor parameters
     * @param intervalSeconds the status monitor update interval
     */
    public StatusMonitor( String sysid, Hashtable props, 
            int intervalSeconds )
    {
        super( sysid, props, intervalSeconds, true );
        
        Events.registerListener(this);
        
        fConfig = Config.get();
        fConfig.registerListener( new ConfigListener() );
        
        // Send the configuration
        fConfig.sendConfig();
    }
    
    @Override
    public void startMonitor()
    {
        // Extra thread for the collector timer to gather dynamic system status
        // information. The thread is declared as a daemon thread, which is not
        // taken into consideration when checking shut down after performed Stops.
        boolean isDaemon = true;
        fCollectorTimer = new Timer( isDaemon );
        fCollectorTimer.schedule( new TimerTask()
        {
            @Override
            public void run()
            {
                Thread.currentThread().setName( COLLECTOR_THREAD_NAME );
            }
        }, 1);          
        
        // The collector perodically issues "get" information requests
        // and stores the replys
        fCollectorTimer.schedule( new Collector(), 0, 1000 );    
        
    }
    
    /**
     * Collector timer to periodically gather information from the system
     */
    private class Collector extends TimerTask
    {
        private final Sigar fSigar;
        private long fLastTotal;
        private long fLastIdle;
        
        /**
         * Constructor
         */
        public Collector()
        {
            fSigar = getSigar();
        }

        /**
         * @see TimerTask#run()
         */
        public void run()
        {
            // Post the memory metric event to this monitor
            onMIDServerEvent( new MemoryPerfMetricEvent() );
            
            if(fSigar == null) {
                // Sigar not present
                return;
            }

            try
            {   
                Cpu cp = fSigar.getCpu();
                long newTotal = cp.getTotal();
                long newIdle  = cp.getIdle();
                
                
                if( fLastTotal != 0 )
                {
                    long deltaTotal = newTotal - fLastTotal;
                    long deltaIdle  = newIdle  - fLastIdle;
                    if( deltaTotal > 0 )
                    {
                        // Calculate percentage used.
                        // Scale by 1000 and then round the result to a whole percent.
                        long pct = 1000l * (deltaTotal - deltaIdle )/deltaTotal;
                    
                        pct = (pct + 5 ) / 10;
                    
                        // Post the event with the calculated value
                                
                        onMIDServerEvent( new GenericScalarMetricEvent("cpu.use", pct ) );
                    }
                }
                
                fLastTotal = newTotal;
                fLastIdle  = newIdle;
            }
            catch ( SigarException e )
            {
                fLogger.error("Sigar exception when attempting to instantiate Cpu",e);
            }
        }
        
        private Sigar getSigar()
        {
            try
            {
                return new Sigar();
            }
            catch ( Throwable t )
            {
                fLogger.error("Sigar exception when attempting to instantiate Sigar",t);
                return null;
            }
        }
    };
    
    /**
     * Get the name of the monitor
     * 
     * @see com.quavonia.monitor.AMonitor#getMonitorName()
     */
    public String getMonitorName()
    {
        return STATUS_MONITOR;
    }
    
    /**
     * @see com.quavonia.monitor.AMonitor#run()
     */
    protected void run()
    {
        // Fetch things before output
        Events.fire( new StatusGatheringEvent( this ) );
        
        String home  = FileSystem.get().getHomePath();
        
        // Rebuild the status map with the results
        setStatus( "MIDServerBuildVersion", getBuildVersion() );
        setStatus( "MIDServerName",         getMIDName() );
        setStatus( "MIDServerSysId",        getMIDSysId() );
        setStatus( "MIDServerURL",          getURL() );
        setStatus( "MIDServerPath",         home );
        setStatus( "MIDServerPlatform",     getPlatform() );
        setStatus( "MIDServerEncoding",     System.getProperty("file.encoding") );
        setStatus( "MIDServerJavaVersion",  System.getProperty("java.version") );
        setStatus( "MIDServerLineSeparator",getLineSeparator() );
             
        String payload = getPayload();

        sendMessage( payload );
    }

    /**
     * Handle a MID Server Event
     * 
     * @see com.quavonia.mid.events.IMIDServerEventListener#onMIDServerEvent(com.quavonia.mid.events.AMIDServerEvent)
     */
    public void onMIDServerEvent( AMIDServerEvent event )
    {
        if ( event instanceof StatusUpdateEvent )
        {
            // Incorporate the status update event
            StatusUpdateEvent sue = (StatusUpdateEvent)event;            
            setStatus( sue.getGroupName(), 
                       sue.getStatusName(), 
                       sue.getStatusValue() );
        }
        else if ( event instanceof AMetricEvent )
        {
            // Update Performance Metrics
            AMetricEvent metric = (AMetricEvent)event;
            synchronized( fPerfMetrics )
            {
                metric.update( fPerfMetrics );
            }
        }
        else if ( event instanceof SendStatusEvent )
        {
            // Item requested to gather status and send it out
            run();
        }
    }

    /**
     * Sets a new status value
     * @param name the status name
     * @param value the status value
     */
    public synchronized void setStatus( String name, Object value )
    {
        setStatus( null, name, value );
    }

    /**
     * Sets a new status value
     * @param group the group name
     * @param name the status name
     * @param value the status value
     */
    public synchronized void setStatus( String group, String name, Object value )
    {
        if ( name == null || value == null )
        {
            return;
        }
        
        // Get the group name or use the top level group name
        String groupName = StringUtil.notNil( group ) ? group : TOP_LEVEL_GROUP;
        
        // Get the group map
        Map groupMap = (Map)fStats.get(groupName);        
        if ( groupMap == null )
        {
            groupMap = new HashMap();
            fStats.put( groupName, groupMap );
        }
        
        String valueStr = value.toString();
        if ( value instanceof Date )
        {
            SimpleDateFormat sdf = new SimpleDateFormat( STANDARD_DATETIME_FORMAT );
            valueStr = sdf.format( (Date)value );
        }

        // Put it in the map
        groupMap.put(name, valueStr);
    }
    
    /**
     * Update the metric interval based on the configuration
     */
    private void updateMetricInterval()
    {
        rescheduleMonitor( fConfig.getIntProperty( MIDConfigParameter.MID_METRICS_INTERVAL, DEFAULT_METRICS_INTERVAL ) );    
    }

    /**
     * Build XML monitor output
     * @return the XML output
     */
    private String getPayload()
    {        
        MarkupWriter mw = new MarkupWriter( "xmlstats" );
        Element root = mw.getCurrentElement();
        root.setAttribute( "created", new Date().toString() );
        addDynamicStatusToPayload( mw );
        
        // Add memory stats
        SystemUtil.writeMemory( mw );
        
        SystemUtil.writeThreads( mw );
        
        Document doc = mw.getDocument();
        addPerformanceMetrics( doc );
        
        return XMLUtil.toFragmentString( doc );
    }

    private void addPerformanceMetrics( Document doc )
    {
        Document perfMetricsDoc = null;
        synchronized ( fPerfMetrics )
        {
            perfMetricsDoc = fPerfMetrics.getReport();
        }
        Element root = doc.getDocumentElement();
        Element perfMetricsRoot = perfMetricsDoc.getDocumentElement();
        boolean deepCopy = true;
        Node newNode = doc.importNode( perfMetricsRoot, deepCopy );
        root.appendChild( newNode );
    }
    
    private void addGroupToPayload( MarkupWriter mw, String groupName )
    {
        // Don't add any extra group for the TOP_LEVEL
        if ( !TOP_LEVEL_GROUP.equals(groupName) )
        {
            mw.open( groupName );
        }
         
        Map group = (Map)fStats.get( groupName );
        
        List statNames = new ArrayList( group.keySet() );
        Collections.sort( statNames );
        
        for ( Iterator it = statNames.iterator(); it.hasNext(); )
        {
            String statName = (String)it.next();
            String statValue = (String)group.get( statName );
            mw.createElement( statName, statValue );
        }
        
        // Don't close any extra group for the TOP_LEVEL
        if ( !TOP_LEVEL_GROUP.equals(groupName) )
        {
            mw.close( groupName );
        }
    }
    
    /**
     * Sends the string payload as an ECC queue message
     * @param payload the string payload
     */
    private void sendMessage( String payload )
    {
        ECCMessage msg = new ECCMessage();
        msg.setAgent( getMIDName() );
        msg.setName( MID_SERVER_XMLSTATS );
        msg.setTopic( QUEUE_STATS );
        msg.setPayload( payload );
        msg.setSource( HostUtil.getHostname() + ":" + Config.get().getProperty( MIDConfigParameter.MID_NAME ) );
        msg.setResponseTo( Guid.generate(new Object()) );
        msg.setTableName( "ecc_queue" );
        
        Events.fire( new SendMessageEvent( msg ) );

    }
        
    /**
     * Get the current MID Server Platform
     */
    private String getPlatform()
    {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
    
    /**
     * Get the line seperator information in hex
     */
    private String getLineSeparator()
    {
        return StringUtil.toHexString( System.getProperty("line.separator").getBytes()) ;
    }
    
    /**
     * Get the current build version
     */
    private String getBuildVersion()
    {
        String version = Packages.get().getInstalledVersion();
        return version == null ? "fixed" : version;
    }

    private class ConfigListener implements Config.ConfigEventListener
    {
        /**
         * @see Config.ConfigEventListener#onConfigChange(List)
         */
        public void onConfigChange( List<String> modifiedParameters )
        {
            if ( modifiedParameters != null && 
                    modifiedParameters.contains( MIDConfigParameter.MID_METRICS_INTERVAL.getName() ) )
            {
                updateMetricInterval();
            }
        }

        /**
         * @see Config.ConfigEventListener#onConfigRestart(Config)
         */
        public void onConfigRestart( Config newConfig )
        {
            fConfig = newConfig;
            updateMetricInterval();
        }

        /**
         * @see Config.ConfigEventListener#onConfigShutdown()
         */
        public void onConfigShutdown()
        {
            
        }
    }

    /**
     * Add dynamic status information - this information can be updated in realtime
     * from monitoring other MIDServer Subsytems  
     * 
     * @param mw the XML Markup Writer
     */
    private synchronized void addDynamicStatusToPayload( MarkupWriter mw )
    {
        // Get a list of all the groups in the map. Including the top level
        // group - what ever it is named
        List groups = new ArrayList( fStats.keySet() );
        
        // Sort so we are always clean in our ordering of element
        // creation.
        Collections.sort( groups );
        
        // Add each group to the payload
        for ( Iterator it = groups.iterator(); it.hasNext(); )
        {
            String nextGroup = (String)it.next();
            addGroupToPayload( mw, nextGroup );
        }
    }

}
