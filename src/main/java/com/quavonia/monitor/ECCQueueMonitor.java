/*
 * Polls the instance's ECC queue for output messages addressed to this MID Server and hands each
 * one to the first executor that accepts it, which dispatches it onto per-priority thread pools.
 * Each run first asks, through a CheckSenderReadyEvent that ECCSender answers, whether the
 * outgoing side can take work. It then builds an encoded query bounded below by a moving
 * sys_created_on window and walks the results in priority and creation order, stopping at the
 * first message a full thread pool rejects. The window advances only for top-rank messages while
 * nothing is delayed or paused. Query and send results feed shared communication state, which
 * announces recovery and failure through events.
 */
package com.quavonia.monitor;

import com.glide.util.JMXUtil;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.CheckSenderReadyEvent;
import com.quavonia.mid.events.CheckSessionCanceledEvent;
import com.quavonia.mid.events.CommunicationsRestoredEvent;
import com.quavonia.mid.events.GenericCounterMetricEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.MessageDispatchedEvent;
import com.quavonia.mid.events.MessageNotDispatchableEvent;
import com.quavonia.mid.events.MessageRejectedByThreadPoolEvent;
import com.quavonia.mid.events.RequestCheckIfProcessedEvent;
import com.quavonia.mid.events.RequestHandlerQueueSizeEvent;
import com.quavonia.mid.events.RequestProcessingQueueSizeEvent;
import com.quavonia.mid.events.ResetQueryWindowEvent;
import com.quavonia.mid.events.SenderQueueOverLimitEvent;
import com.quavonia.mid.events.StatusUpdateEvent;
import com.quavonia.mid.message_executors.AMessageExecutor;
import com.quavonia.mid.message_executors.CancelProbeExecutor;
import com.quavonia.mid.message_executors.ExtensionExecutor;
import com.quavonia.mid.message_executors.MultiProbeExecutor;
import com.quavonia.mid.message_executors.ProbeExecutor;
import com.quavonia.mid.message_executors.SystemCommandExecutor;
import com.quavonia.mid.queue_worker.SystemCommand;
import com.quavonia.mid.security.MIDValidityChecker;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.quavonia.mid.util.MIDPollFrequencyProvider;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.commons.eccprobe.IECCQueueMonitor;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

/**
 * run depends on fTracker, fSender and fQueryWindow, which are created by initParameters rather
 * than the constructor.
 */
public final class ECCQueueMonitor extends AMonitor implements IMIDServerEventListener,
                                                               IECCQueueMonitor,
                                                               ECCQueueMonitorMBean {
   private static final String GMT_STRING = "GMT";
   private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

   private static final Logger fLogger = LoggerFactory.getLogger(ECCQueueMonitor.class);

   /**
    * Thirty days in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000; used as the initial
    * look-back of the query window and as the upper clamp in getQueryWindowOffset.
    */
   private static final long DEFAULT_QUERY_SAFETY_WINDOW_MS = 2592000000L; // 30 days
   /**
    * Default window in seconds; 7200 becomes an offset of 7,200,000 ms in getQueryWindowOffset.
    */
   private static final long DEFAULT_QUERY_WINDOW_SEC = 7200L;
   private static final String COMMS_STATUS = "last.communications.failure";
   /**
    * Encoded-query fragments joined by getOutputMessages, where ^ separates AND conditions and ^OR
    * adds an alternative; QUERY_SYSTEM_COMMANDS_ONLY ends in ^ so the agent condition can follow
    * it directly.
    */
   private static final String QUERY_READY = "state=ready^";
   private static final String QUERY_AGENT = "queue=output^agent=";
   private static final String QUERY_CREATED = "^sys_created_on>=";
   private static final String QUERY_ORDER = "^ORDERBYpriority^ORDERBYsys_created_on";
   private static final String QUERY_SYSTEM_COMMANDS_ONLY = "topic=HeartbeatProbe^ORtopic=SystemCommand^";

   private static final String METRIC_PROBES_RECIEVED = "probes.received";
   private static final String METRIC_PROBES_SKIPPED = "probes.skipped";

   /**
    * Starts true, so the first successful query fires a CommunicationsRestoredEvent; commState
    * rewrites it after every query and send, and onMIDServerEvent forces it back to true so the
    * next success is announced again.
    */
   private boolean fUncertainComms = true;

   /**
    * Cleared after the first query, so setQueueProcessingToReady runs only once for this monitor.
    */
   private boolean fOnMidStartup = true;
   /**
    * Static, so it is shared by every instance of the class; run zeroes it before processing and
    * reads it afterwards to choose between backoff and reconnect.
    */
   private static int fProcessedCounter = 0;
   private int fMaxThreads;
   private QueueProcessingSender fSender;
   private CancelCorrelatedSession fCancelCorrelatedSession;
   // long because internal to the monitor it works in ms.
   private long fQueryWindowOffset;
   private Date fQueryWindow;
   private QueueProcessingTracker fTracker;
   private List fExecutors;
   /**
    * The message a full thread pool rejected in the current cycle, or null; run clears it at the
    * start of each cycle and leaves the polling frequency untouched when it is set.
    */
   private ECCMessage fSkippedMessage;
   private ECCMessage fSkippedMessages ;
   /**
    * Once any message is delayed in a cycle, the window stops advancing, so the delayed message
    * still falls inside the next query even if later messages were dispatched.
    */
   private boolean fDelayedAnyMessage;
   private PriorityThreadPoolProvider fThreadpools;
   private MIDPollFrequencyProvider fPollingFrequency;

   public ECCQueueMonitor(String sysid, Hashtable props, int timeout) {
      super(sysid, props, timeout, true);

      Events.registerListener(this);

      fThreadpools = MIDServer.getSingleton(PriorityThreadPoolProvider.class);
      fPollingFrequency = MIDServer.getSingleton(MIDPollFrequencyProvider.class);

      // Order matters: executeMessage uses the first executor whose canExecute accepts the
      // message, so ProbeExecutor only sees messages none of the four before it accepted.
      fExecutors = new ArrayList();
      fExecutors.add(new SystemCommandExecutor(this, fThreadpools));
      fExecutors.add(new ExtensionExecutor(this));
      fExecutors.add(new MultiProbeExecutor(this, fThreadpools));
      fExecutors.add(new CancelProbeExecutor(this));
      fExecutors.add(new ProbeExecutor(this, fThreadpools));
   }

   protected void initParameters() {
      fTracker   = new QueueProcessingTracker();
      fSender    = new QueueProcessingSender(this);
      fCancelCorrelatedSession = new CancelCorrelatedSession();

      // The first query looks back thirty days from now; updateQueryWindow then only moves this
      // forward.
      fQueryWindow = new Date(System.currentTimeMillis() - DEFAULT_QUERY_SAFETY_WINDOW_MS);

      fQueryWindowOffset = getQueryWindowOffset();

      registerJMX();
   }

   protected void run() {
      CheckSenderReadyEvent csre = new CheckSenderReadyEvent();
      Events.fire(csre);
      // While the sender is not ready nothing is queried, so output messages stay in the queue for
      // a later cycle.
      if (!csre.isReady()) return;

      fSkippedMessage = null;
      fDelayedAnyMessage = false;
      ECCMessage outMsgs = getOutputMessages();
      // getOutputMessages has already passed the query result to commState; a failed query leaves
      // this true and the cycle ends before dispatching or sending.
      if (fUncertainComms) return;

      fProcessedCounter = 0;
      processMessages(outMsgs);
      fLogger.debug("Number of messages added to threadpool queue in current polling cycle: " + fProcessedCounter);
      // Polling frequency is tuned only when the whole result set was consumed: an empty cycle
      // backs off, a productive one calls reconnectAMBClientIfNecessary, and a cycle with a
      // skipped message changes neither.
      if (fSkippedMessage == null) {
         if (fProcessedCounter == 0) {
            fPollingFrequency.backoff();
         }
         else {
            fPollingFrequency.reconnectAMBClientIfNecessary();
         }
      }

      // The send result updates communication state exactly as the query result did.
      commState(fSender.send());

      outMsgs.closeRecordStreamReader();
   }

   /**
    * Returns false only when an executor's thread pool rejected the message; a null message or one
    * already marked processed counts as handled and returns true.
    */
   private boolean processMessage(ECCMessage msg, boolean doNotUpdateQueryWindow) {
      if (msg != null) {
         // first, ensure it hasn't already been processed.
         RequestCheckIfProcessedEvent checker = new RequestCheckIfProcessedEvent(msg.getSysID());
         Events.fire(checker);
         if (checker.isAlreadyProcessed()) {
            // This qualifies as "processed": fProcessedCounter is not
            // updated, but true is returned.
            return true;
         }

         if (!executeMessage(msg, doNotUpdateQueryWindow)){
            fLogger.debug(msg.getPriority().toString() + " threadpool queue is full! Skipping this message (will try again later).");
            Events.fire(new GenericCounterMetricEvent(METRIC_PROBES_SKIPPED));
            return false;
         }

         fProcessedCounter++;
      }
      return true;
   }

   private void processMessages(ECCMessage messages) {
      if (messages != null) {
         boolean doNotUpdateQueryWindow = false;
         while (messages.next()) {
            ECCMessage msg = messages.getMessage();
            // once a resetQueryWindow command has been seen, the query window
            // is no longer updated for the rest of this cycle.
            doNotUpdateQueryWindow |= isResetQueryWindowCommand(msg);
            // Stopping at the first rejection keeps the remaining messages, which come later in
            // priority and creation order, from being dispatched ahead of the skipped one.
            if (!processMessage(msg, doNotUpdateQueryWindow)) {
               fSkippedMessage = msg;
               fSkippedMessages = messages;
               fLogger.debug("Skipped message: " + fSkippedMessage.toString());
               break;
            }
         }
      }
   }

   /**
    * A reset command is a SystemCommand whose source is resetQueryWindow; every message after it
    * in the same cycle leaves the window untouched.
    */
   private boolean isResetQueryWindowCommand(ECCMessage msg) {
      return msg.getTopic().equals("SystemCommand") && msg.getSource().equals("resetQueryWindow");
   }

   /**
    * Returns true for canceled, delayed, unhandled and dispatched messages, and false only on
    * RejectedExecutionException; canceled messages return before updateQueryWindow and so never
    * move the window.
    */
   private boolean executeMessage(ECCMessage msg, boolean doNotUpdateQueryWindow) {
      // determine if this message has been canceled. If it has, don't process it.
      CheckSessionCanceledEvent cdc = new CheckSessionCanceledEvent(msg.getAgentCorrelator(),
                                                                    msg.getSysID());
      Events.fire(cdc);
      if (cdc.isCanceled()) {
         return true;
      }

      boolean isDelayed = false;
      // i is declared outside the loop so the check after it can tell whether any executor
      // matched.
      int i=0;
      for (i=0; i < fExecutors.size(); i++) {
         AMessageExecutor executor = (AMessageExecutor)fExecutors.get(i);
         if (executor.canExecute(msg)) {
            if (executor.shouldDelayMessage(msg)) {
               isDelayed = true;
               fDelayedAnyMessage = true;
               fLogger.debug("ecc message with id " + msg.getSysID()+ " for ip " + msg.getSource() + " is delayed");
            }
            else {
               try {
                  executor.execute(msg);
               } catch (RejectedExecutionException exception) {
                  Events.fire(new MessageRejectedByThreadPoolEvent(msg));
                  return false;
               }
               Events.fire(new GenericCounterMetricEvent(METRIC_PROBES_RECIEVED));
               Events.fire(new MessageDispatchedEvent(msg));
            }
            // The loop ends at the first executor that accepts the message, whether it delayed or
            // executed it, so i stays below the executor count in both cases.
            break;
         }
      }
      // did we fall all the way through the loop?
      if (i>=fExecutors.size() && !isDelayed) {
         Events.fire(new MessageNotDispatchableEvent(msg, "No message handler for this message."));
      }

      // Rejected messages returned earlier, so only delayed, unhandled and dispatched messages
      // reach here.
      if (!doNotUpdateQueryWindow) {
         updateQueryWindow(msg);
      }

      debug(String.format("Received message: %s", msg.toString()));
      return true;
   }

   private void updateQueryWindow(ECCMessage msg) {
      // Example: a top-rank message created at 12:00:00 GMT with the default 7,200,000 ms offset
      // gives a candidate of 10:00:00; it replaces fQueryWindow only if later, so this method
      // never moves the window backwards.
      if (!fDelayedAnyMessage &&
          !MIDServer.get().isPaused() && 
          ECCPriority.RANK_COMPARE.compare(msg.getPriority(), ECCPriority.MAX_RANK) == 0) {
         // Note well: this does allow the QueryWindow to advance
         // out of order with respect to messages finished processing.
         try {
            // newDateFormat returns a fresh instance on each call, so no SimpleDateFormat, which
            // is not thread-safe, is shared between callers.
            SimpleDateFormat simpleDateFormat = newDateFormat();
            Date sco = simpleDateFormat.parse(msg.getSysCreatedOn());
            sco = new Date(sco.getTime() - fQueryWindowOffset);
            if (sco.getTime() > fQueryWindow.getTime()) {
               fQueryWindow = sco;
               fLogger.debug("Received message with timestamp: %s. Updated the query window to: %s", new Object[] {msg.getSysCreatedOn(), simpleDateFormat.format(fQueryWindow)});
            }
         } catch (ParseException e) {
            fLogger.error("Problem with sys_created_on date format", e);
         }
      }
   }

   /**
    * Returns a date format, set to GMT, that can be used to parse
    * the date we get from sys_created_on.
    */
   public static SimpleDateFormat newDateFormat() {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATETIME_PATTERN);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone(GMT_STRING));
      return simpleDateFormat;
   }

   /**
    * The assembled query has the form state=ready^[pause or validity
    * conditions]queue=output^agent=NAME^sys_created_on>=WINDOW[additionalQuery]^ORDERBYpriority^ORDERBYsys_created_on,
    * so additionalQuery must begin with ^.
    */
   private ECCMessage getOutputMessages(String additionalQuery) {
      ECCMessage result = new ECCMessage(Instances.get().getFactory());

      StringBuilder query = new StringBuilder();

      if (fOnMidStartup){
          // only done once per MID startup
          Instances.get().getPrimaryInstance().setQueueProcessingToReady();
          fOnMidStartup = false;
      }

      query.append(QUERY_READY);
      if ( MIDServer.get().isPaused() ) {
          // we are paused; restrict to the messages allowed while paused
          query.append(SystemCommand.getQueryConditionForPause());
      }

      // The upgrade-failure condition takes precedence: when it applies, the validity check is not
      // consulted and at most one of the two fragments is added.
      if (MIDServer.get().getOperationalState() == ECCAgentOperationalState.UPGRADE_FAILED) {
          query.append(SystemCommand.getAdditionalQueryConditionForUpgradeFail());
      }
      else if (!MIDValidityChecker.get().getIsValid()) {
         query.append(QUERY_SYSTEM_COMMANDS_ONLY);
      }
      
      query.append(QUERY_AGENT);
      query.append(getMIDName());
      query.append(QUERY_CREATED);
      query.append(newDateFormat().format(fQueryWindow));

      if(additionalQuery != null){
         query.append(additionalQuery);
      }

      query.append(QUERY_ORDER);

      result.addQueryString(query.toString());

      fLogger.debug("Monitor query: %s", new Object[] {query});

      // The query result drives commState, and the message set is returned whether or not the
      // query succeeded.
      commState(result.query());
      return result;
   }

   private ECCMessage getOutputMessages() {
      return getOutputMessages(null);
   }

   /**
    * Event types not listed here are ignored.
    */
   public void onMIDServerEvent(AMIDServerEvent event) {
      if (event instanceof SenderQueueOverLimitEvent)
         fUncertainComms = true;
      else if (event instanceof RequestProcessingQueueSizeEvent)
         handleRequestProcessingQueueSizeEvent((RequestProcessingQueueSizeEvent)event);
      else if (event instanceof RequestHandlerQueueSizeEvent)
         handleRequestQueueSizeEvent((RequestHandlerQueueSizeEvent)event);
      else if (event instanceof ResetQueryWindowEvent) {
         // A reset moves the window back to thirty days before now and marks communications
         // uncertain, so the next successful query also fires CommunicationsRestoredEvent.
         fQueryWindow = new Date(System.currentTimeMillis() - DEFAULT_QUERY_SAFETY_WINDOW_MS);
         fUncertainComms = true;
      }
   }

   private void handleRequestQueueSizeEvent(RequestHandlerQueueSizeEvent event) {
      // Fills the event with the waiting-queue size of every priority's pool; the handler below
      // reports active counts instead.
      for (ECCPriority priority : ECCPriority.values()) {
        event.setHandlerQueueSize(priority, fThreadpools.getQueueSize(priority));
      }
   }

   private void handleRequestProcessingQueueSizeEvent(RequestProcessingQueueSizeEvent event) {
      for (ECCPriority priority : ECCPriority.values()) {
         event.setProcessingQueueSize(priority, fThreadpools.getActiveCount(priority));
      }
   }

   private void commState(boolean lastCommState) {
      // Both operands are plain booleans, so & gives the same result as &&; the restored event
      // fires only on the change from uncertain to success.
      if (lastCommState & fUncertainComms)
         Events.fire(new CommunicationsRestoredEvent());

      // Each failing call stamps the failure time again, not just the first.
      if (!lastCommState)
         Events.fire(new StatusUpdateEvent(COMMS_STATUS, new Date()));

      // Example: a success clears the uncertainty, and a failure sets it, so the next success
      // fires CommunicationsRestoredEvent.
      fUncertainComms = !lastCommState;
   }

   public void registerJMX() {
      // Registration happens only when JMX is enabled, and any exception is logged rather than
      // thrown, so initParameters always completes.
      if (!getParameterBoolean(MIDConfigParameter.MID_JMX_ENABLED))
         return;

      try {
         JMXUtil jmx = JMXUtil.instance();
         jmx.registerMBean(this, "MID Server." + getMonitorName());
      } catch (Exception e) {
         fLogger.error(e);
      }
   }

   public void debug(String msg) {
      // Debug output is written at info level, and only when the debug-logging property is true;
      // it defaults to false.
      if (Config.get().getBooleanProperty(MIDConfigParameter.DEBUG_LOGGING, false))
         fLogger.info(msg);
   }

   public String getMonitorName() {
      return "ECCQueueMonitor";
   }

   public int getMaxThreads() { return fMaxThreads; }

   // clamps the configured window (in seconds) and returns it in ms.
   private long getQueryWindowOffset() {
      // Example: a configured 7200 gives 7,200,000 ms; 0 or a negative value becomes 1, giving
      // 1000 ms.
      long mins = Config.get().getLongProperty(MIDConfigParameter.ECCQ_MONITOR_WINDOW, DEFAULT_QUERY_WINDOW_SEC);
      // this can never be negative. if it is, set to 1.
      if (mins < 1) {
         mins = 1;
      } else if (mins > DEFAULT_QUERY_SAFETY_WINDOW_MS) {
         mins = DEFAULT_QUERY_SAFETY_WINDOW_MS;
      }
      return Math.abs(mins)*1000L;
   }

   // JMX accessor stubs
   public int getThreadCount() { return Thread.activeCount(); }
   /**
    * Not supported through the MBean; both the getter and the setter always throw
    * UnsupportedOperationException.
    */
   public int getThreadLimit() { throw new UnsupportedOperationException(); }
   public void setThreadLimit(int limit) { throw new UnsupportedOperationException(); }
}
