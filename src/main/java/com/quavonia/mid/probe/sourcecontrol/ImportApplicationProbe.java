/*
 * Clones the remote repository on the MID Server and returns its contents as a bundle attachment,
 * taking no incoming bundle. After an expiration check, it loads the repository with cloning from
 * the remote enabled. It then fetches, bundles and saves the bundle. Exceptions go to
 * handleFailure, and the output result is created afterward in either case.
 */
package com.quavonia.mid.probe.sourcecontrol;

import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;

/**
 * Probe implementation for initializing a app repository
 *
 */
public class ImportApplicationProbe extends SourceControlProbe {

    private static final Logger fLogger = LoggerFactory.getLogger(ExportNewApplicationProbe.class);

    public ImportApplicationProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void probe() throws AAutomationException {
        if (hasRequestExpired()) {
            fLogger.warn("ImportApplicationProbe request for tracker id " + getTrackerId() + " has expired and it won't process.");
            cancelResponse();
            return;
        }
        // Declared outside the try so the finally block can release it; it remains null if
        // loadCredential or the constructor throws.
        GitRepository gitRepo = null;
        try {
            logTrackerInfo("Starting processing on the MID Server");
            Credential credential = loadCredential();

            gitRepo = new GitRepository(getRepoUrl(), getParameter("sys_id"), credential, getTrackerId());
            // Set before loadGit because no incoming bundle is written in this probe, so the
            // content has to come from the remote.
            gitRepo.setCloneFromRemote(true);
            fLogger.info("Loading git repository");
            gitRepo.loadGit();

            fLogger.info("Fetching changes from remote repository");
            gitRepo.fetch();

            logTrackerInfo("Creating the outgoing bundle");
            gitRepo.bundle();
            saveBundleToAttachment(gitRepo.getOutgoingBundleFileName());
            fLogger.info("Processing completed on the MID Server");
        } catch (Exception ex) {
            handleFailure(ex);
        } finally {
            if (gitRepo != null) {
                gitRepo.cleanUp();
            }
        }
        // Reached on success and on a handled failure alike; only the expiry path returns without
        // creating a result.
        createOutputResult(getTrackerId());
    }
}
