/*
 * Delivers outgoing ECC messages from the MID Server, either by inserting them directly or by
 * spooling them as XML files into a cache that run later uploads. Messages arrive as
 * SendMessageEvent. sendMessage drops canceled ones and tries a direct insert when fast responses
 * are on, or when a pause-permitted system command is sent while paused. Everything else goes to
 * enqueue, which serialises the message to a temp file and hands it to the cache. The cache,
 * chosen once in the constructor, also decides readiness, which this class reports to the
 * CheckSenderReadyEvent queries made by ECCQueueMonitor.
 */
package com.quavonia.monitor;

import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtilTransform;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.ECCPriority;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.MIDServiceWrapper;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CheckSenderReadyEvent;
import com.quavonia.mid.events.CheckSessionCanceledEvent;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MessageProcessedEvent;
import com.quavonia.mid.events.MessageResponseDeliveredEvent;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.queue_worker.SystemCommand;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

public class ECCSender extends AMonitor implements IMIDServerEventListener, IECC, IMIDConstants {

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; a spooled file larger than this triggers a
     * garbage-collection request after writing.
     */
    static final int XLARGE_PAYLOAD_SIZE = 20*1024*1024; //20MB

    private static final Logger fLogger = LoggerFactory.getLogger(ECCSender.class);

    /**
     * Used when the parameter is missing or unparsable; it parses to 0.5 × 1024³ = 536,870,912
     * bytes.
     */
    private static final String DEFAULT_MAX_QUEUE_SIZE = "0.5 gb";

    // Magnitude multipliers
    private static final double KILO = 1024;
    private static final double MEGA = KILO * KILO;
    private static final double GIGA = MEGA * KILO;
    private static final double TERA = GIGA * KILO;

    /**
     * Accepts a number with an optional decimal part, then an optional run of letters, with
     * surrounding whitespace: " 2.5 MB " yields groups "2.5" and "MB".
     */
    private static final Pattern PATTERN_PARSE_MAX_QUEUE_SIZE = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]+)?\\s*$");
    /**
     * Captures the page number, as "- MultiPage 3 of 7" yields "3"; find allows the text anywhere
     * in the name.
     */
    private static final Pattern PATTERN_PARSE_MULTIPAGE = Pattern.compile("- MultiPage (\\d+) of \\d+");

    private boolean fFastResponses;
    private ECCSenderCache fCacheManager;

    public ECCSender(String sysid, Hashtable props, int timeout) {
        super(sysid, props, timeout, true);

        Events.registerListener(this);

        fFastResponses = getParameterBoolean(MIDConfigParameter.GLIDE_MID_FAST_RESPONSES);
        String agent = getParameter("agent");
        boolean direct = getParameterBoolean("direct", false);
        String directory = getParameter("directory");
        long maxQueueSize = getMaxQueueSize();
        // direct selects ECCSenderDirectCache, built from the agent and directory parameters;
        // otherwise the size-limited cache gets the parsed maximum queue size.
        fCacheManager = direct ?
            new ECCSenderDirectCache(agent, directory) :
            new ECCSenderCache(maxQueueSize);
        fCacheManager.cleanJunkFromCache();
    }

    public void run() {
        if(!isReady()) {
            return;
        }

        // Uploading spooled files is skipped entirely while the cache reports not ready.
        fCacheManager.sendFiles();
    }

    public void onMIDServerEvent(AMIDServerEvent event) {
        if ( event instanceof SendMessageEvent ) {
            sendMessage( ((SendMessageEvent)event).getMessage() );
        }
        else if ( event instanceof CheckSenderReadyEvent ) {
            CheckSenderReadyEvent csre = (CheckSenderReadyEvent)event;
            // ECCQueueMonitor.run fires this event and stops its cycle when the answer is false.
            csre.setReady( isReady() );
        }
    }

    private void sendMessage(ECCMessage msg) {
        msg.setFactory( Instances.get().getFactory() );
        // determine if this message has been canceled. If it has, don't process it.
        CheckSessionCanceledEvent cdc = new CheckSessionCanceledEvent(msg.getAgentCorrelator(),
                                                                      msg.getResponseTo());
        Events.fire(cdc);
        if ( cdc.isCanceled() ) {
            return;
        }

        if ("ecc_queue".equals(msg.getTableName()))
            msg.setQueue("input");

        String id = null;
        // A direct insert is attempted only with fast responses on, or while paused for a command
        // SystemCommand allows during a pause.
        if (fFastResponses || (MIDServer.get().isPaused() && SystemCommand.shouldExecuteOnPause(msg.getTopic(), msg.getSource()))) 
            id = msg.insert();

        // If no insert was attempted or it returned no sys_id, the message falls back to the disk
        // spool.
        if (StringUtil.notNil(id)) {
            fLogger.debug("Directly sent ecc_queue sys_id=" + id);
            Events.fire(new MessageResponseDeliveredEvent(msg.getResponseTo()));
        } else
            enqueue(msg);
    }

    private void enqueue(ECCMessage msg) {
        Document d = msg.toDocument();
        if(d == null) {
            fLogger.error("Message could not be made into XML document, probably because MID server is running on instance");
            return;
        }
        String responseTo = msg.getResponseTo();
        String sequence   = msg.getSequence();
        String prefix = getOutputFilePrefix(msg, sequence, responseTo);
        File dir = null;
        // Sequenced messages share a single directory; all others are split by priority.
        if ( !StringUtil.nil(sequence) )
            dir = getSequencedOutputDir();
        else
            dir = getOutputDirByPriority( msg.getPriority() );

        // The XML is first written to a temp file and only afterwards handed to renameFile under
        // the final prefix.xml name.
        File evFileTmp = fCacheManager.createTempFile(prefix, dir);
        if(evFileTmp == null){
            // the temp file could not be created.
            return;
        }
        String xmlName = new StringBuilder()
        .append(prefix)
        .append(".")
        .append("xml").toString();
        File evFileXML = new File(dir, xmlName);
        fLogger.info("Enqueuing: " + evFileXML.getPath());
        Events.fire( new GenericCounterMetricEvent("sender.enqueued") );

        try {
            // Serialize the outgoing ECCMessages.
            synchronized ( MIDServiceWrapper.getSafety() ) {
                XMLUtilTransform xut = new XMLUtilTransform(d);
                try (OutputStream os = new FileOutputStream(evFileTmp)) {
                    xut.write(os);
                }
                // Dropping the document reference before the optional System.gc lets a large DOM
                // be collected.
                d = null;
                if (evFileTmp.length() > XLARGE_PAYLOAD_SIZE)
                    System.gc();
            }
        }
        catch (IOException e) {
            fLogger.error(e);
            evFileTmp.delete();
            return;
        }

        fCacheManager.renameFile(evFileTmp, evFileXML);

        fLogger.debug("** enqueued %s", new Object[] {evFileXML});
        // Now inform anyone listening.
        if(StringUtil.notNil(responseTo)) {
            Events.fire(new MessageProcessedEvent(responseTo));
        }
    }

    /**
     * Produces a filename prefix per these rules, where # is the table name:
     *
     * #.sequence          if a sequence exists
     * #.responseTo        otherwise, if a responseTo exists
     * #.guid              otherwise
     *
     * Postfix of ".page_n" is attached when ECCMessage.name matches "- MultiPage n of x".
     * This allows multiple pages to be ordered correctly by the prefix.
     */
    private String getOutputFilePrefix(ECCMessage msg, String sequence, String responseTo) {
        // Example: table ecc_queue, no sequence, responseTo abc and name "scan - MultiPage 2 of 5"
        // give ecc_queue.abc.page_2.
        String prefix = msg.getTableName();
        //If a sequence exists we want to use it as the designator
        if ( !StringUtil.nil(sequence) ) {
            prefix += "." + sequence;
        //If no sequence use the responseTo if one exists or generate a guid
        } else if ( StringUtil.notNil(responseTo) ) {
            prefix += "." + responseTo;
        } else {
            prefix += "." + Guid.generate(this);
        }

        String probeName = msg.getName();
        if ( StringUtil.notNil(probeName) ) {
            // append page number for multi-page messages
            Matcher m = PATTERN_PARSE_MULTIPAGE.matcher(msg.getName());
            if (m.find()) {
                String page = m.group(1);
                if (StringUtil.nil(page)) {
                    page = Guid.generateRand();
                }
                prefix += ".page_" + page;
            }
        }
        return prefix;
    }

    public File getOutputDirByPriority(ECCPriority priority) {
        // The cache maps each priority to its directory name, which is resolved under this
        // monitor's output directory.
        String dirName = fCacheManager.getOutputDirName(priority);
        FileSystem fs = FileSystem.get();
        return fs.getMonitorOutputDir( getMonitorName(), dirName );
    }

    /**
     * Example: "2.5 MB" gives 2.5 × 1,048,576 = 2,621,440 bytes. Only the unit's first letter
     * counts, case-insensitively, so "m" and "mb" are equal. A missing or unknown unit means
     * bytes, and an unparsable value falls back to the default.
     */
    private long getMaxQueueSize() {
        String maxSizeParam = getParameter(MIDConfigParameter.GLIDE_MID_MAX_SENDER_QUEUE_SIZE, DEFAULT_MAX_QUEUE_SIZE);

        // Parse configuration parameter (extract magnitude and multiplier)
        Matcher mat = PATTERN_PARSE_MAX_QUEUE_SIZE.matcher(maxSizeParam);
        // If the pattern doesn't match then use default value
        if(!mat.matches()) {
            mat = PATTERN_PARSE_MAX_QUEUE_SIZE.matcher(DEFAULT_MAX_QUEUE_SIZE);
            mat.matches();
        }

        double mag = Double.parseDouble(mat.group(1));
        // Both groups are read only after a successful match, either of the parameter or of the
        // default string, which always matches.
        char mul = mat.group(2) != null ? mat.group(2).toLowerCase().charAt(0) : 'b';

        switch(mul) {
            case 'g':
                mag *= GIGA;
                break;

            case 't':
                mag *= TERA;
                break;

            case 'm':
                mag *= MEGA;
                break;

            case 'k':
                mag *= KILO;
                break;

            case 'b':
            default:
                break;
        }

        return Math.round(mag);
    }

    private boolean isReady() {
        // The constructor registers this listener before creating the cache, so a readiness query
        // arriving in between gets false.
        return fCacheManager == null? false: fCacheManager.isReady();
    }

    public void shutdown() {
        // Only raises the inherited flag; the cache is not touched here.
        fShutdown = true;
    }

    public String getMonitorName() {
        return "ECCSender";
    }

}
