package com.quavonia.mid.probe.sourcecontrol;

import com.glide.sourcecontrol.ISourceControlConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.util.Map;

/**
 * Pushes the application from the incoming bundle to the remote. It targets the new branch when
 * one is given, otherwise the configured current branch.
 */
public class ExportApplicationProbe extends SourceControlProbe {

    private static final Logger fLogger = LoggerFactory.getLogger(ExportNewApplicationProbe.class);

    @Override
    public void probe() throws AAutomationException {
        if (hasRequestExpired()) {
            fLogger.warn("ExportApplicationProbe request for tracker id " + getTrackerId() + " has expired and it won't process.");
            cancelResponse();
            return;
        }
        // Failures inside execute's try block are recorded through handleFailure, so cleanUp and
        // the output result still run after them.
        execute();
        cleanUp();
        createOutputResult(getTrackerId());
    }

    public ExportApplicationProbe(Map<String, String> parameters) {
        super(parameters);
    }

    public void execute() {
        Credential credential = loadCredential();

        logTrackerInfo("Starting processing on the MID Server");

        //Connect to git
        GitRepository gitRepository = new GitRepository(getRepoUrl(), getParameter("sys_id"), credential, getTrackerId());
        String currentBranch;
        String newBranch;
        try {
            //Get the incoming bundle
            File incomingBundle = gitRepository.getBundleFileForInit();
            currentBranch = getCurrentBranch();
            newBranch = getNewBranch();

            logTrackerInfo("Getting the incoming bundle");
            saveBundleFromAttachment(incomingBundle);

            fLogger.info("Loading git repository");
            gitRepository.loadGit();

            logTrackerInfo("Validating Application");

            logTrackerInfo("Attempting to Export App");

            fLogger.info("Fetching from remote repository");
            gitRepository.fetch();

            fLogger.info("Checking if master branch exists");

            //if the current local branch is master and the configured current branch is the same (no new branch specified), then no need to create master branch in remote
            createMasterBranchIfNotExistsOnRemote(gitRepository, currentBranch, newBranch);


            fLogger.info("Pushing branch to remote repository");
            //If the new branch exists on remote, simply push the changes
            if(StringUtil.notNil(newBranch) && gitRepository.branchExistsOnRemote(newBranch)){
                gitRepository.push(false, newBranch);
            }
            //If the new branch name is provided (only for multi branch) and new branch doesn't exist on the remote, push... and create as side effect
            else if(StringUtil.notNil(newBranch)){
                gitRepository.push(false, ISourceControlConstants.PUSH_CODE_SUCCESS_CREATE_BRANCH, newBranch);
            }
            //for single branch or in the case of multi branch when no new branch is specified and configured current branch exists on remote
            else {
                gitRepository.push(false, currentBranch);
            }


            logTrackerInfo("Creating the outgoing bundle");
            gitRepository.bundle();
            saveBundleToAttachment(gitRepository.getOutgoingBundleFileName());

            logTrackerInfo("Processing completed on the MID Server");
        } catch (Exception e) {
            handleFailure(e);
        } finally { // clean up objects
            if (gitRepository != null) {
                gitRepository.cleanUp();
            }
        }
    }

    private void createMasterBranchIfNotExistsOnRemote(GitRepository gitRepository, String currentBranch, String newBranch) throws Exception {
        // currentBranch must be non-null here, because equals is called on it.
        if(currentBranch.equals("master") && StringUtil.nil(newBranch))
            return;

        // Master is checked out and pushed, then the original current branch is checked out again,
        // so the later push sends the intended branch.
        if(!gitRepository.branchExistsOnRemote("master")){
            gitRepository.checkout("master", true);
            gitRepository.push(false, "master");
            gitRepository.checkout(currentBranch, true);
        }

    }
}
