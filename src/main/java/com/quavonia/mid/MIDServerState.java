/*
 * Tracks the MID server lifecycle as two integers: a requested state, set by start, restart and
 * shutdown, and a current state that only poll advances. Each poll applies at most one transition.
 * A handler that does work also queues the follow-up state, so starting takes two polls, IDLE to
 * STARTING and then RUNNING, and shutdown likewise passes through STOPPING to STOPPED. A request
 * that is invalid for the current state is dropped by copying the current state back into the
 * requested one. Handlers run with the instance lock held, including the service startup and kill
 * work they trigger.
 */
package com.quavonia.mid;

import com.quavonia.mid.events.MIDServerShutdownEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.FileSystem;
import com.quavonia.mid.services.StartupSequencer;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

/**
 * State machine of the MID Server. Requested state changes are recorded and applied on the next poll.
 */
public class MIDServerState implements IMainConstants, IMIDConstants {
    /**
     * IDLE is the default value of both state fields, so a new object starts IDLE. No request ever
     * sets IDLE, and only IDLE accepts a start, so a stopped server cannot be started again
     * through this object.
     */
    protected static final int IDLE = 0;
    protected static final int STARTING = 1;
    protected static final int RUNNING = 2;
    protected static final int STOPPING = 3;
    protected static final int STOPPED = 4;
    protected static final int RESTARTING = 5;

    private static final Logger fLogger = LoggerFactory.getLogger(MIDServerState.class);

    /** Current state management. */
    private int fCurrentState;

    /** New state management. */
    private int fNewState;

    /** No public instantiation. */
    protected MIDServerState() {
    }

    /** Polls for state changes. When the state changes, deal with the state changes. */
    protected synchronized void poll() {
        if (fCurrentState == fNewState) return;
        switch (fNewState) {
            case STARTING:
                onStart();
                break;
            case RUNNING:
                onStarted();
                break;
            case STOPPING:
                onShutdown();
                break;
            case STOPPED:
                onStopped();
                break;
            case RESTARTING:
                onRestart();
                break;
        }
    }

    /** Requests a start of the MID server. */
    protected synchronized void start() {
        fNewState = STARTING;
    }

    private void onStart() {
        if (fCurrentState != IDLE) {
            // Drops the request; for example, a start while RUNNING leaves both fields at RUNNING.
            fNewState = fCurrentState;
            return;
        }
        fCurrentState = STARTING;
        fLogger.info("MID Server starting");
        initForStart();
        fLogger.info("Agent home path: " + FileSystem.get().getHomePath());
        started();
    }

    private synchronized void started() {
        fNewState = RUNNING;
    }

    private void onStarted() {
        // RESTARTING is accepted here because onRestart queues RUNNING the same way onStart does.
        if (fCurrentState != STARTING && fCurrentState != RESTARTING) {
            fNewState = fCurrentState;
            return;
        }
        fCurrentState = RUNNING;
        fLogger.info("MID Server started");
    }

    protected synchronized void restart() {
        fNewState = RESTARTING;
    }

    private void onRestart() {
        if (fCurrentState != RUNNING) {
            dropRequest();
            return;
        }
        fCurrentState = RESTARTING;
        fLogger.info("MID Server restarting");
        // Services are killed before the sequencer is rebuilt and started again.
        killServices();
        initForRestart();
        started();
    }

    /** Shut down the MID server. */
    protected synchronized void shutdown() {
        fNewState = STOPPING;
    }

    private void onShutdown() {
        if (fCurrentState != RUNNING) {
            dropRequest();
            return;
        }
        fCurrentState = STOPPING;
        fLogger.info("MID Server stopping");
        // Listeners receive the shutdown event before any services are killed.
        Events.fire(new MIDServerShutdownEvent());
        killServices();
        stopped();
    }

    private synchronized void stopped() {
        fNewState = STOPPED;
    }

    /** Drops a request, keeping the follow-up state queued by a transition in progress. */
    private void dropRequest() {
        if (fCurrentState == STARTING || fCurrentState == RESTARTING) {
            fNewState = RUNNING;
        } else if (fCurrentState == STOPPING) {
            fNewState = STOPPED;
        } else {
            fNewState = fCurrentState;
        }
    }

    private void onStopped() {
        if (fCurrentState != STOPPING) {
            fNewState = fCurrentState;
            return;
        }
        fCurrentState = STOPPED;
        fLogger.info("MID Server stopped");
    }

    protected synchronized int getCurrentState() {
        return fCurrentState;
    }

    private void initForStart() {
        StartupSequencer.get().start();
    }

    private void initForRestart() {
        StartupSequencer.restart().start();
    }

    private void killServices() {
        try {
            // Failures are logged and swallowed so the transition still queues its next state.
            StartupSequencer.kill();
        } catch (Exception ex) {
            fLogger.warn("Services terminated encountered error: " + ex.getMessage());
        }
    }

}
