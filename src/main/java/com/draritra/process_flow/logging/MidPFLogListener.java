/*
 * Collects the log lines of the plan run on this thread: from creation until close it is the
 * thread's listener, and the engine's log lines (level, action, operation, time, message) are
 * added to it. getMessages gives them as a JSON array for the instance.
 */
package com.draritra.process_flow.logging;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidPFLogListener implements IPFLogListener {
    private static final ThreadLocal<MidPFLogListener> CURRENT = new ThreadLocal<MidPFLogListener>();

    private final JSONArray fMessages = new JSONArray();
    private String fAction;
    private String fOperation;

    public MidPFLogListener() {
        CURRENT.set(this);
    }

    /** Adds a line to this thread's listener, if there is one. */
    public static void log(String level, String message) {
        MidPFLogListener l = CURRENT.get();
        if (l != null)
            l.add(level, message);
    }

    /** Sets (or with null clears) the operation of this thread's listener, if there is one. */
    public static void operation(String operation) {
        MidPFLogListener l = CURRENT.get();
        if (l != null)
            l.fOperation = operation;
    }

    private synchronized void add(String level, String message) {
        JSONObject line = new JSONObject();
        line.put("level", level);
        line.put("time", System.currentTimeMillis());
        line.put("message", message == null ? "" : message);
        if (fAction != null)
            line.put("action", fAction);
        if (fOperation != null)
            line.put("operation", fOperation);
        fMessages.put(line);
    }

    public void setAction(String action) {
        fAction = action;
    }

    public String getAction() {
        return fAction;
    }

    public void clearAction() {
        fAction = null;
    }

    public void setOperation(String operation) {
        fOperation = operation;
    }

    public void clearOperation() {
        fOperation = null;
    }

    public synchronized String getMessages() {
        return fMessages.toString();
    }

    public void close() {
        if (CURRENT.get() == this)
            CURRENT.remove();
    }
}
