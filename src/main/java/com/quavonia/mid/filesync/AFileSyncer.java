/*
 * Runs a periodic file sync as a small state machine. init moves the syncer from IDLE to READY and
 * starts a sync through update. A sync runs on a FileSyncWorker, which reports back through
 * synchronizeComplete. WAITING counts update calls down from fCountdown and becomes READY at zero,
 * so the next update syncs again. changeNotify, update and the completion step share the state
 * under this object's lock.
 */
package com.quavonia.mid.filesync;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

/**
 * Abstract class that coordinates the synchronization of files.
 *
 */
public abstract class AFileSyncer {

    /** Time in seconds to wait before updating again */
    protected int fWaitSeconds = 150;
    /** Time in seconds to wait before updating again after an error */
    protected int fRetrySeconds = 1800;

    /** This extensions instance name */
    protected String fInstanceName;

    /** This extensions local directory (relative) */
    protected String fLocalDirectory;

    /** The local syncer state */
    protected ESyncerState fState;

    /** The local syncer mode */
    protected ESyncerMode fMode;

    /** Flag indicating change notifications had been received */
    protected boolean fReceivedChangeNotification;

    /** Number of seconds before next update */
    protected int fCountdown = fWaitSeconds;

    /** The worker actually doing the sync. */
    protected FileSyncWorker fWorker;

    /** Flag indicating whether attachments are downloaded. */
    protected boolean fDownloadAttachments = true;

    /** Keeps the name of the field in question; for reference in logs */
    protected String fFieldName;

    /** Logger for this instance */
    private final static Logger fLogger = LoggerFactory.getLogger(AFileSyncer.class);


    /**
     * Constructor.
     *
     * @param instanceName is the name of the instance from which stuff is being read
     * @param localDirectory is the local directory into which stuff gets put
     * @param mode indicates what kind of transfer is going on
     */
    protected AFileSyncer(String instanceName, String localDirectory, ESyncerMode mode) {
        fInstanceName = instanceName;
        fLocalDirectory = localDirectory;
        // IDLE is ignored by update, so nothing happens until init or changeNotify changes the
        // state.
        fState = ESyncerState.IDLE;
        fMode = mode;
    }


    public void init() {
        // Set the updater to ready and start the first sync
        fState = ESyncerState.READY;
        // With the state READY, this update call starts the first sync right away.
        this.update();
    }


    /**
     * Notify us that the remote recods have changed.
     */
    synchronized public void changeNotify() {
        // A notice during a sync is only flagged; completion turns it into WAITING so the new
        // changes get a later sync.
        if (this.fState == ESyncerState.SYNCING) {
            // We are syncing, so remember that we got the change notification.
            fReceivedChangeNotification = true;
        } else {
            // Wait for the countdown before the next sync
            fState = ESyncerState.WAITING;
        }
    }


    /**
     * The main update loop.
     *
     */
    synchronized public void update() {
        // update does nothing while idle or while a worker runs, so syncs never overlap.
        if (this.fState == ESyncerState.IDLE || this.fState == ESyncerState.SYNCING) {
            //no op
        } else if (this.fState == ESyncerState.READY) {
            //Kickoff the file syncer
            this.fState = ESyncerState.SYNCING;
            fReceivedChangeNotification = false;
            this.sync();
        } else if (this.fState == ESyncerState.WAITING) {
            // See if we're ready, and if not adjust the time and return
            this.fCountdown--;

            // Example: with the default 150, the 150th update in WAITING sets READY, and the
            // following update starts the sync.
            if (this.fCountdown == 0) {
                // Make our update
                this.fState = ESyncerState.READY;

                //Reset the wait time
                fLogger.info("Setting countdown to " + fWaitSeconds + " seconds in " + this.getClass().getName());
                // The countdown is reset only here, so after a failure's 1800-step wait the next
                // waits return to fWaitSeconds.
                this.fCountdown = this.fWaitSeconds;
            }
        }
    }


    /**
     * Called by the worker thread when a sync is complete.
     *
     * @param success indicates whether the sync succeeded
     * @param changed indicates how many files were processed during the sync
     */
    void synchronizeComplete(boolean success, int changed) {
        synchronized(this) {
            if (success == false) {
                fLogger.info("Setting countdown to " + fRetrySeconds + " seconds in " + this.getClass().getName());
                // Failure lengthens the next wait; the state below is WAITING for failures and for
                // syncs that were notified midway, and IDLE otherwise.
                fCountdown = fRetrySeconds;
            }
            fState = success && !fReceivedChangeNotification ? ESyncerState.IDLE : ESyncerState.WAITING;
        }

        // Runs outside the lock, so subclass work does not block changeNotify or update.
        onComplete(changed);
    }


    /**
     * Called by synchronizeComplete() when a sync is complete.
     *
     * @param changed indicates how many files were processed during the sync
     */
    protected void onComplete(int changed){
        // Do nothing here. Subclasses can override this method.
    }


    /**
     * Initiates a sync operation.
     *
     */
    private void sync() {
        // A fresh worker is made for each sync, and the state stays SYNCING until it calls
        // synchronizeComplete.
        fWorker = new FileSyncWorker(this, fDownloadAttachments);
        fWorker.start();
    }


    /**
     *
     * @return is the syncer is syncing
     */
    synchronized public boolean isSyncing() {
        return (this.fState == ESyncerState.SYNCING);
    }


    /**
     * @return the instance name
     */
    public String getInstanceName() {
        return fInstanceName;
    }


    /**
     * @return the local directory
     */
    public String getLocalDirectory() {
        return fLocalDirectory;
    }


    /**
     * @return the field name
     */
    public String getFieldName(){
        return fFieldName;
    }


    /**
     * @return the sync mode
     */
    public ESyncerMode getMode() {
        return fMode;
    }
}
