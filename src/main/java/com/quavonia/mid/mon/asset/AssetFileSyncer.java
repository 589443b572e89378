/*
 * Syncs the asset directory through the delayed file syncer in reconciling mode, and each time a
 * sync completes it rebuilds the shared AssetManager index from the synced files.
 */
package com.quavonia.mid.mon.asset;

import com.quavonia.mid.filesync.DelayedFileSyncer;
import com.quavonia.mid.filesync.ESyncerMode;

public class AssetFileSyncer extends DelayedFileSyncer {
    public static final String INSTANCE_NAME = "sn_agent_asset";
    public static final String LOCAL_DIRECTORY = "static/agent_now_assets";


    public AssetFileSyncer() {
        super(INSTANCE_NAME, LOCAL_DIRECTORY, ESyncerMode.RECONCILING);
        fWaitSeconds = 10;
        fRetrySeconds = 300;
        fCountdown = fWaitSeconds;
    }


    @Override
    protected void onComplete(int changes) {
        AssetManager.getInstance().load();
    }
}
