/*
 * Holds check results in two bounded queues until the reporting task drains them. offer routes
 * each result by its priority property. getQueueForPolling picks the queue to read next with a
 * weighted random draw, and clear empties both queues. The single shared instance comes from
 * getInstance. Queue capacities and the weighting are read from configuration once, when that
 * instance is built.
 */
package com.quavonia.mid.mon;

import com.quavonia.mid.mon.model.CheckResult;
import com.quavonia.mid.mon.util.MonitoringLogger;
import com.quavonia.mid.services.Config;
import com.draritra.core_automation_common.logging.Logger;

import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class ResultQueueRegistry {

    private static ResultQueueRegistry INSTANCE = new ResultQueueRegistry();
    private static Logger LOG = MonitoringLogger.getLogger(ResultQueueRegistry.class);
    private String INTERACTIVE_SIZE_CONF_KEY = "sn_agent.mid.inter_api_queue_size";
    private String NON_INTERACTIVE_SIZE_CONF_KEY = "sn_agent.mid.non_inter_api_queue_size";

    private int PRIORITY_FACTOR = Config.get().getIntProperty("sn_agent.mid.priority_queue_factor", 7);
    private int PRIORITY_BOUND = 10;
    private String INTERACTIVE_QUEUE_PRIORITY = "0";
    /**
     * These fields must stay below the key fields they read, because field initializers run in
     * textual order. A changed size only takes effect when the registry is built again.
     */
    private int MAX_INTER_QUEUE_SIZE = Config.get().getIntProperty(INTERACTIVE_SIZE_CONF_KEY, 10240);
    private int MAX_NON_INTER_QUEUE_SIZE = Config.get().getIntProperty(NON_INTERACTIVE_SIZE_CONF_KEY, 10240);
    private Queue<CheckResult> interactiveQueue = new LinkedBlockingQueue<CheckResult>(MAX_INTER_QUEUE_SIZE);
    private Queue<CheckResult> nonInteractiveQueue = new LinkedBlockingQueue<CheckResult>(MAX_NON_INTER_QUEUE_SIZE);
    private Random rand = new Random();

    private ResultQueueRegistry() {}

    public int getInteractiveQueueSize() {
        return interactiveQueue.size();
    }

    public int getNonInteractiveQueueSize() {
        return nonInteractiveQueue.size();
    }

    public static ResultQueueRegistry getInstance() {
        return INSTANCE;
    }

    public boolean offer(CheckResult result) {
        boolean success = true;
        // Only a value equal to the string "0" selects the interactive queue. A missing property,
        // any other string, or a non-string such as an Integer 0 goes to the non-interactive
        // queue.
        Object priority = result.getCheck().getAdditionalProperties().get("priority");
        if(priority != null && priority.equals(INTERACTIVE_QUEUE_PRIORITY)) {
            // offer never blocks. When the queue is at capacity, the result is dropped and logged,
            // and false is returned.
            if (!interactiveQueue.offer(result)) {
                success = false;
                LOG.error("throwing :" + result.toJson() + ", interactiveQueue has reached limit of" +MAX_INTER_QUEUE_SIZE
                        + "can be changed via " + INTERACTIVE_SIZE_CONF_KEY + " and restarting mid");
            }
        } else {
            if (!nonInteractiveQueue.offer(result)) {
                success = false;
                LOG.error("throwing :" + result.toJson() + ", nonInteractiveQueue has reached limit of" +MAX_NON_INTER_QUEUE_SIZE
                        + "can be changed via " + NON_INTERACTIVE_SIZE_CONF_KEY + " and restarting mid");
            }
        }

        return success;
    }

    Queue<CheckResult> getQueueForPolling() {
        // nextInt(10) yields 0 to 9. With the default factor 7, draws 0-6 prefer the interactive
        // queue and 7-9 prefer the non-interactive one, about 7 times in 10. The other queue is
        // the fallback, and null means both are empty.
        int queueSelectorFactor = rand.nextInt(PRIORITY_BOUND);
        if (queueSelectorFactor < PRIORITY_FACTOR) {
            if (!interactiveQueue.isEmpty()) {
                return interactiveQueue;
            } else if (!nonInteractiveQueue.isEmpty()) {
                return nonInteractiveQueue;
            }
        } else {
            if (!nonInteractiveQueue.isEmpty()) {
                return nonInteractiveQueue;
            } else if (!interactiveQueue.isEmpty()) {
                return interactiveQueue;
            }
        }
        return null;
    }

    void clear() {
        interactiveQueue.clear();
        nonInteractiveQueue.clear();
    }

}
