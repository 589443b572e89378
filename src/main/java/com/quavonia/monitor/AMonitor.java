/*
 * Runs a timer-driven monitor and gives it shared parameter, messaging and result helpers. The
 * constructor stores the parameter table and the interval, and it creates a daemon Timer only when
 * an instance id is given. start() then schedules a MonitorTask, and each tick of that task checks
 * for parameter changes and calls preRun, the subclass run and postRun in that order. A change of
 * interval either replaces the task at once or, when the next tick is under a second away, sets a
 * flag that postRun acts on after the current run. Results, parameter updates and events go to the
 * instance as ECC records and messages.
 */
package com.quavonia.monitor;

import com.glide.script.RhinoEnvironment;
import com.glide.util.DateUtil;
import com.glide.util.Guid;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.events.CheckMonitorParameterChangeEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class to all monitors.
 */
public abstract class AMonitor implements IECC, IMIDConstants {

    /**
     * The caller's Hashtable replaces this table in init. Every getParameter variant casts the
     * values it reads to String.
     */
    protected Hashtable fParameters = new Hashtable();
    /**
     * Poll interval in seconds. setIntervalSeconds keeps it at 1 or more, it is multiplied by 1000
     * for every Timer period, and it is part of the thread name.
     */
    protected int fIntervalSeconds;
    /**
     * Record id of this monitor instance. It is the ECC message source, the ecc_mi key for results
     * and parameters, and the only input to equals(Object) and hashCode.
     */
    protected String fMonitorInstance;
    private String fErrorMessage;
    private String fInfoMessage;
    private String fWarningMessage;
    /**
     * Created only when fMonitorInstance is non-nil, so start, stop, pause and rescheduling all
     * need an instance id. A cancelled Timer cannot take new tasks, which is why resume builds a
     * new one.
     */
    private Timer fTimer;
    /**
     * The current periodic task. Rescheduling cancels it and replaces it, and its
     * scheduledExecutionTime is used to estimate the next run.
     */
    private MonitorTask fMonitorTask;
    /**
     * Set by stop(). Subclasses such as APerlMonitor check it to skip work after shutdown.
     */
    protected boolean fShutdown;
    /**
     * When true, MonitorTask skips the parameter-change check before each run.
     */
    private boolean fInternalMonitor;

    /**
     * Name-to-value results gathered by addResult until sendResults writes them out and starts a
     * new map.
     */
    private HashMap fResults = new HashMap();

    protected static final String MONITOR = "monitor";
    /**
     * Set when an interval change arrives less than a second before the next tick, and cleared by
     * postRun after it performs the deferred reschedule. It is written by callers of
     * rescheduleMonitor and read on the timer thread.
     */
    private AtomicBoolean fRescheduleNeeded = new AtomicBoolean(false);

    private static final Logger fLogger = LoggerFactory.getLogger(AMonitor.class);

    public abstract String getMonitorName();
    protected abstract void run();

    public AMonitor(String sysid, Hashtable props, int pollTime) {
        this(sysid, props, pollTime, false);
    }

    /**
     * init must set the parameters and the instance id before the interval is applied and the id
     * is checked. A subclass override of initParameters runs during init, before the subclass's
     * own field initializers and constructor body.
     */
    public AMonitor(String sysid, Hashtable props, int pollTime, boolean internal) {
        init(sysid, props, internal);
        setIntervalSeconds(pollTime);

        // Without a monitor instance no timer is created
        if(StringUtil.nil(fMonitorInstance))
            return;

        startTimer();
    }

    private void init(String sysid, Hashtable props, boolean internal) {
        fMonitorInstance = sysid;
        fParameters = props;
        fInternalMonitor = internal;
        initParameters();
    }

    private void startTimer() {
        boolean isDaemon = true;
        // A daemon timer thread does not keep the JVM alive by itself.
        fTimer = new Timer(isDaemon);  /* is_daemon */
    }

    /**
     * Needs fTimer, which exists only when the constructor received a non-nil instance id.
     */
    public void start() {
        scheduleMonitor();
        startMonitor();
    }

    protected void startMonitor() {
        //subclasses implement
    }

    protected void initParameters() {
        //subclasses implement;
    }

    /**
     * Timer task that runs one monitor cycle per period. A Throwable escaping a TimerTask would
     * cancel its whole Timer, so run() catches everything.
     */
    private class MonitorTask extends TimerTask {
        @Override
        public void run() {
            try{
                runMonitor();
            }  catch (Throwable t) {
                // We do not want to stop the timer in the event some exception is thrown!
                fLogger.error("Error or exception in monitor", t);
            }
        }

        /**
         * A non-internal monitor fires a change-check event first. If the instance's parameters
         * changed, the task logs the reload, cancels itself and skips this run, which leaves the
         * Timer with no periodic task from this monitor.
         */
        private void runMonitor() {
            // stop this task when the monitor's parameters have changed
            if(!fInternalMonitor) {
                CheckMonitorParameterChangeEvent checker = new CheckMonitorParameterChangeEvent(AMonitor.this.fMonitorInstance);
                Events.fire(checker);
                if(checker.changed()) {
                    logRemoteInfo(getMonitorName() + " reloading due to parameter change");
                    cancel();
                    return;
                }
            }

            // Exceptions from preRun, run or postRun are logged here, so one failed cycle does not
            // end the schedule. A failure in run also skips postRun, and with it any deferred
            // reschedule for that cycle.
            try {

            AMonitor.this.runit();

        	} catch (Exception e) {
            	fLogger.error(e);
        	}
        }
    }

    /**
     * Fixed order of one cycle: the preRun hook, the subclass run, then postRun, which exits the
     * Rhino environment and applies any pending reschedule.
     */
    private void runit()
    {
        preRun();
        run();
        postRun();
    }

    /**
     * Method that decides if the two instances of a monitor are equal
     * (compares the poll time only)
     */
    public boolean equals(IGlideRecord eccMiGr) {
        // This is an overload, not an override of Object.equals. The record's poll_time goes
        // through getDurationSeconds, which returns 60 when it is blank, so a monitor polling
        // every 60 seconds equals a record with an empty poll_time.
        int pollTimeSecs = getDurationSeconds(eccMiGr.getValue("poll_time"));
        if(getIntervalSeconds() != pollTimeSecs)
            return false;
        return true;
    }

    protected void scheduleMonitor() {
        scheduleThreadName(1);

        fMonitorTask = new MonitorTask();
        long initialDelayMS = 10;

        // Computed in int, then widened to long. For example, 300 seconds gives a 300000 ms
        // period.
        long intervalMS = fIntervalSeconds * 1000;
        // Fixed-delay scheduling: the first run is 10 ms away, and each later run is one period
        // after the actual start of the previous one.
        fTimer.schedule(fMonitorTask, initialDelayMS, intervalMS);
    }

    // make sure that name is set once the timer thread is scheduled.
    private void scheduleThreadName(long delayMS) {
        fTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName(getThreadName());
            }
        }, delayMS);
    }

    protected void rescheduleMonitor() {
        // The next run is estimated as the last scheduled start plus one interval. With a 60 s
        // interval and a last start at t=0, calling at t=59.5 s gives a delta of 500 ms and no
        // reschedule, while calling at t=30 s gives 30000 ms and the task is replaced.
        long scheduledRun = fMonitorTask.scheduledExecutionTime() + (fIntervalSeconds * 1000);
        long now = System.currentTimeMillis();
        long delta = scheduledRun - now;
        // if the next scheduled run is in less than one second, not worth
        // rescheduling the timer, so we swallow the delta
        if(delta < 1*1000)
            return;
        // The replacement task starts with scheduleMonitor's 10 ms delay, so a run follows almost
        // at once.
        fMonitorTask.cancel();
        scheduleMonitor();
    }

    /**
     * This method calls {@link AMonitor#setIntervalSeconds(int)} and reschedules the MonitorTask
     * @param intervalSeconds the new interval to re-schedule the task
     */
    public synchronized void rescheduleMonitor(int intervalSeconds)
    {
        // The next run is estimated with the old interval before the new one is stored. For
        // example, if the interval changes from 60 to 120 and the next tick is 0.4 s away, only
        // the flag is set, and postRun reschedules with 120 s after that tick. Otherwise,
        // including the call from postRun while the flag is still set, the task is cancelled and a
        // new one starts right away.
        long thisRun, delta = 0;
        long scheduledRun = fMonitorTask.scheduledExecutionTime() + (fIntervalSeconds * 1000);
        // set the fIntervalSeconds to the new value
        setIntervalSeconds(intervalSeconds);
        // If the next run is scheduled within one second, then we mark the monitor for rescheduling
        // instead, which postRun() carries out.
        if(!fRescheduleNeeded.get()){
            thisRun = System.currentTimeMillis();
            delta = scheduledRun - thisRun;
            if(delta < 1*1000){
                fRescheduleNeeded.set(true);
                return;
            }
        }
        fMonitorTask.cancel();
        scheduleMonitor();
    }

    // use this for completion code ( reschedule task )
    protected void postRun() {
        // Called after every cycle on the timer thread, before any deferred reschedule.
        RhinoEnvironment.exit();

        // reschedule if the monitor was marked for rescheduling
        if(fRescheduleNeeded.get()){
            rescheduleMonitor(getIntervalSeconds());
            // The flag is cleared only after the reschedule. While it is still set, the call above
            // skips its under-a-second check and reschedules directly.
            fRescheduleNeeded.set(false);
        }
    }

    // called before each run
    protected void preRun() {
        // subclasses implement
    }

    /**
     * Unregisters the monitor if it also listens for server events, marks it shut down, cancels
     * the timer and interrupts the thread whose name matches getThreadName, which is the name
     * scheduleMonitor gave the timer thread.
     */
    public void stop()
    {
        if(this instanceof IMIDServerEventListener){
            Events.unregisterListener((IMIDServerEventListener)this);
        }
        fShutdown = true;
        fTimer.cancel();

        String threadName = getThreadName();
        interrupThreadsByName(threadName);
    }

    /**
     * Builds name.instance.interval and leaves out the instance part when it equals the monitor
     * name. For example, monitor Disk with instance abc and a 30 s interval gives Disk.abc.30. The
     * current interval is used, so this matches the name set by the latest scheduleMonitor.
     */
    private String getThreadName() {
        String threadName = getMonitorName();

        if( ! threadName.equals(fMonitorInstance))
            threadName += "." + fMonitorInstance;

        threadName += "." + fIntervalSeconds;
        return threadName;
    }

    /**
     * Cancels the timer and interrupts its thread. Unlike stop, it leaves fShutdown false and
     * listeners registered, so resume can schedule again.
     */
    public void pause()
    {
        logRemoteInfo("Pausing monitor: " + getMonitorName());
        fTimer.cancel();

        String threadName = getThreadName();
        interrupThreadsByName(threadName);
    }

    /**
     * Scans a snapshot of the active threads in this thread's group. enumerate may fill fewer
     * slots than activeCount reported, hence the null check. If remote logging fails, only a local
     * warning is written and the interrupt still happens.
     */
    private void interrupThreadsByName(String threadName) {
        int numThreads = Thread.activeCount();

        Thread[] tarray = new Thread[ numThreads ];
        Thread.enumerate( tarray );

        for ( int i = 0; i < numThreads; i++ ) {
            if ( tarray [ i ] != null ) {
                if ( tarray [ i ].getName().equals( threadName ) ) {
                    try {
                        logRemoteInfo("interrupting thread " + threadName);
                    } catch (Exception e) {
                        fLogger.warn("Unable to log remote message: \"%s\"", new Object[]{"interrupting thread " + threadName});
                    }
                    tarray [ i ].interrupt();
                }
            }
        }
    }

    public void resume()
    {
        logRemoteInfo("Unpausing monitor: " + getMonitorName());
        // The cancelled Timer rejects new tasks, so a fresh daemon Timer is created, and the new
        // task starts with no delay.
        startTimer();
        scheduleThreadName(0);
        fMonitorTask = new MonitorTask();
        fTimer.schedule(fMonitorTask, (long) 0, fIntervalSeconds * 1000);
    }

    public boolean isDebugging()
    {
        return getParameterBoolean(MIDConfigParameter.DEBUG, false);
    }

    /**
     * The level defaults to 1 when the debug flag is set and to 0 otherwise. An explicit debug
     * level parameter overrides either.
     */
    public int getDebugLevel()
    {
        int defaultLevel = 0;

        if (isDebugging())
            defaultLevel = 1;

        return getParameterInt(MIDConfigParameter.DEBUG_LEVEL, defaultLevel);
    }

    public Hashtable getParameters()
    {
        return fParameters;
    }

    public String getParameter(String key)
    {
        return (String) fParameters.get(key);
    }

    public String getParameter(MIDConfigParameter param)
    {
        return getParameter(param.getName());
    }

    /**
     * Values that StringUtil.nil rejects fall back to the default, so such an entry behaves like a
     * missing key.
     */
    public String getParameter(String key, String defaultValue)
    {
        String value = (String) fParameters.get(key);
        if (StringUtil.nil(value))
            return defaultValue;

        return value;
    }

    public String getParameter(MIDConfigParameter param, String defaultValue)
    {
        return getParameter(param.getName(), defaultValue);
    }

    public int getParameterInt(String key)
    {
        return getParameterInt(key, 0);
    }

    public int getParameterInt(MIDConfigParameter param)
    {
        return getParameterInt(param.getName());
    }

    /**
     * Only nil values take the default. Non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    public int getParameterInt(String key, int defaultValue)
    {
        String value = (String) fParameters.get(key);
        if (StringUtil.nil(value))
            return defaultValue;

        return Integer.parseInt(value);
    }

    public int getParameterInt(MIDConfigParameter param, int defaultValue)
    {
        return getParameterInt(param.getName(), defaultValue);
    }

    public boolean getParameterBoolean(String key)
    {
        return getParameterBoolean(key, false);
    }

    public boolean getParameterBoolean(MIDConfigParameter param)
    {
        return getParameterBoolean(param.getName());
    }

    public boolean getParameterBoolean(String key, boolean defaultValue)
    {
        String value = (String) fParameters.get(key);
        if (StringUtil.nil(value))
            return defaultValue;

        return StringUtil.toBoolean(value);
    }

    public boolean getParameterBoolean(MIDConfigParameter param, boolean defaultValue)
    {
        return getParameterBoolean(param.getName(), defaultValue);
    }

    public void setParameter(String key, String value)
    {
        fParameters.put(key, value);
    }

    /**
     * Sends an ECC event message from this monitor.
     */
    public void generateEvent(String agent, String name, String result)
    {
        generateOutput(agent, name, result, null, "ecc_event");
    }

    public void generateQueue(String agent, String name, String result, String topic)
    {
        generateOutput(agent, name, result, topic, "ecc_queue");
    }

    /**
     * Builds one ECC message per call. The topic is set only when non-nil, the source is this
     * instance's id, a new Guid fills the response-to field, and type names the target table
     * (ecc_event or ecc_queue in the two wrappers). The message is delivered by firing a
     * SendMessageEvent.
     */
    public void generateOutput(String agent, String name, String result, String topic, String type)
    {
        ECCMessage msg = new ECCMessage();
        msg.setAgent(agent);
        msg.setName(name);
        if (!StringUtil.nil(topic))
            msg.setTopic(topic);

        msg.setPayload(result);
        msg.setSource(fMonitorInstance);
        msg.setResponseTo(Guid.generate(new Object()));

        msg.setTableName(type);

        Events.fire(new SendMessageEvent(msg));
    }

    public int getIntervalSeconds()
    {
        return fIntervalSeconds;
    }

    /**
     * For example, a poll time of 0 or -5 becomes 1.
     */
    public void setIntervalSeconds(int intervalSeconds)
    {
        // the minimum allowed interval is 1 second
        fIntervalSeconds = Math.max(1, intervalSeconds);
    }

    /**
     * Each showX stores its message for the matching getter and logs it with the monitor name
     * prefixed. showError(Exception) stores the exception's message but logs an empty text
     * together with the stack trace.
     */
    public void showError(String msg)
    {
        fErrorMessage = msg;
        displayError(msg, null);
    }

    public void showError(Exception e)
    {
        fErrorMessage = e.getMessage();
        displayError("", e);
    }

    public void showError(String msg, Exception e)
    {
        fErrorMessage = msg;
        displayError(msg, e);
    }

    public void showInfo(String msg)
    {
        fInfoMessage = msg;
        displayInfo(msg);
    }

    public void showWarning(String msg)
    {
        fWarningMessage = msg;
        displayWarning(msg, null);
    }

    public void showWarning(String msg, Exception e)
    {
        fWarningMessage = msg;
        displayWarning(msg, e);
    }

    /**
     * Info messages are logged only at debug level.
     */
    private void displayInfo(String msg) {
        fLogger.debug(getMonitorName() + ": " + msg);
    }

    private void displayWarning(String msg, Exception e) {
        if (e != null) {
            fLogger.warn(getMonitorName() + ": " + msg, e);
        }else{
            fLogger.warn(getMonitorName() + ": " + msg);
        }
    }

    private void displayError(String msg, Exception e) {
        if (e != null) {
            fLogger.error(getMonitorName() + ": " + msg, e);
        }else{
            fLogger.error(getMonitorName() + ": " + msg);
        }
    }

    public String getWarningMessage()
    {
        return fWarningMessage;
    }
    public String getInfoMessage()
    {
        return fInfoMessage;
    }
    public String getErrorMessage()
    {
        return fErrorMessage;
    }

    /** Get the sys_id of this instance */
    public String getMonitorInstance()
    {
        return fMonitorInstance;
    }

    public File getOutputDir()
    {
        return FileSystem.get().getMonitorOutputDir(getMonitorName());
    }

    public File getSequencedOutputDir()
    {
        return FileSystem.get().getMonitorSequencedOutputDir(getMonitorName());
    }

    protected File getTempDir()
    {
        return FileSystem.get().getMonitorTempDir(getMonitorName());
    }

    /**
     * Inserts one ecc_mi_result row per collected name, tied to this instance, and then replaces
     * the map so the next cycle starts empty. If an insert throws, the map is not replaced and its
     * results remain for the next call.
     */
    protected void sendResults()
    {
        Iterator it = fResults.keySet().iterator();
        while (it.hasNext())
        {
            String name = (String) it.next();
            String value = (String) fResults.get(name);
            IGlideRecord result = Instances.get().newGlideRecord("ecc_mi_result");
            result.setValue("ecc_mi", fMonitorInstance);
            result.setValue("name", name);
            result.setValue("value", value);
            result.insert();
        }
        fResults = new HashMap();
    }

    /**
     * A repeated name overwrites the earlier value before sending.
     */
    protected void addResult(String name, String value)
    {
        fResults.put(name, value);
    }

    protected void addResult(String name, int value)
    {
        addResult(name, Integer.toString(value));
    }

    /**
     * Upserts the ecc_mi_parameter row keyed by instance and name. Nil values are ignored, an
     * unchanged value returns without writing, a found row is updated through its sys_id, and
     * otherwise a new row is inserted. Only the first matching row is considered.
     */
    protected void updateParameter(String name, String value)
    {
        if (StringUtil.nil(value))
            return;

        String sysid = null;
        IGlideRecord gr = Instances.get().newGlideRecord("ecc_mi_parameter");
        gr.addQuery("ecc_mi", fMonitorInstance);
        gr.addQuery("name", name);
        gr.query();
        if (gr.next())
        {
            sysid = gr.getValue("sys_id");
            if (value.equals(gr.getValue("value")))
                return; // no change needed

        }
        gr.setValue("name", name);
        gr.setValue("value", value);
        gr.setValue("ecc_mi", fMonitorInstance);
        if (sysid != null)
        {
            gr.setValue("sys_id", sysid);
            gr.update();
        }
        else
            gr.insert();
    }

    /**
     * The hash comes only from the instance id, which matches equals(Object). Two monitors of the
     * same class and instance are equal as map keys whatever their intervals.
     */
    @Override
    public int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((fMonitorInstance == null) ? 0 : fMonitorInstance.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        // Requiring the exact same class keeps monitors of different subclasses that share an
        // instance id distinct.
        if (getClass() != obj.getClass())
        {
            return false;
        }

        AMonitor other = (AMonitor) obj;
        if (fMonitorInstance == null)
        {
            if (other.fMonitorInstance != null)
            {
                return false;
            }
        }
        else if (!fMonitorInstance.equals(other.fMonitorInstance))
        {
            return false;
        }
        return true;
    }

    /**
     * A value not wrapped in brackets, a nil one included, comes back as a one-element list. A
     * value like [hosts.ip:active=true] queries table hosts with that encoded query and collects
     * the ip column from every row. Without a colon all rows are read, and without a dot inside
     * the brackets the list is empty.
     */
    protected ArrayList getRemoteParameters(String parameterName)
    {
        String hostString = (String) fParameters.get(parameterName);
        ArrayList hostArray = new ArrayList();
        if (StringUtil.nil(hostString) || !hostString.startsWith("[") || !hostString.endsWith("]"))
            hostArray.add(hostString);
        else
        {
            String terms = hostString.substring(1, hostString.length() - 1);
            String query = null;
            if (terms.indexOf(":") > 0)
            {
                query = terms.split(":", 2)[1];
                terms = terms.split(":")[0];
            }
            if (terms.indexOf(".") > 0)
            {
                String tableName = terms.split("\\.")[0];
                String columnName = terms.split("\\.")[1];
                IGlideRecord rgr = Instances.get().newGlideRecord(tableName);
                if (!StringUtil.nil(query))
                    rgr.addEncodedQuery(query);
                rgr.query();
                while (rgr.next()) {
                    hostArray.add(rgr.getValue(columnName));
                }
            }
        }

        return hostArray;
    }

    protected void logRemoteInfo(String msg)
    {
        Instances.get().getPrimaryInstance().logRemoteInfo(msg);
    }

    /**
     * Return string/filler only - these may be resolved into IP Addresses by the actual monitors.
     */
    protected  ArrayList getHostNames()
    {
        return getRemoteParameters("hostname");
    }

    public String getMIDName()
    {
        return getMIDName(true);
    }

    /**
     * For example, the name agent1 gives mid.server.agent1 with the prefix and agent1 without it.
     */
    public String getMIDName(boolean includePrefix)
    {
        String agentName = getParameter("name");
        if (includePrefix)
            agentName = "mid.server." + agentName;

        return agentName;
    }

    public String getMIDSysId()
    {
        return getParameter(MIDConfigParameter.MID_SYS_ID);
    }

    public String getURL()
    {
        return getParameter(MIDConfigParameter.URL);
    }

    protected Timer getTimer()
    {
        return fTimer;
    }

    /**
     * The poll time arrives as date-time text counted from a fixed reference time. Both are parsed
     * with the configured format and their difference in seconds is returned, so a value five
     * minutes past the reference gives 300. Blank input or a parse error gives 60.
     */
    public static int getDurationSeconds(String duration)
    {
        int pollSecs = 60;
        if(StringUtil.nil(duration))
            return pollSecs;

        try {
            SimpleDateFormat df = Config.get().getDateFormat();
            Date later = df.parse(duration);
            Date earlier = df.parse("1970-01-01 00:00:00");
            pollSecs = (int) DateUtil.timeDifference(later,earlier,"seconds");
        }
        catch (ParseException e) {
            fLogger.error(e);
        }
        return pollSecs;
    }

}
