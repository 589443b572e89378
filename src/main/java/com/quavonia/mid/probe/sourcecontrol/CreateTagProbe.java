/*
 * Handles a tag request on the MID Server. Unless the request has expired, it copies the incoming
 * attachment into the repository's bundle file and loads the git repository. It then checks the
 * tag name against the remote, pushes the tag, and returns a fresh bundle as an attachment.
 * Exceptions are recorded through handleFailure rather than thrown, so the directory cleanup and
 * the output result still run.
 */
package com.quavonia.mid.probe.sourcecontrol;

import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.util.Map;

/**
 * MID side implementation for creating a tag and pushing to a branch
 */
public class CreateTagProbe extends SourceControlProbe {

	private static final Logger fLogger = LoggerFactory.getLogger(CreateTagProbe.class);

	@Override
	public void probe() throws AAutomationException {
		// An expired request is cancelled before credentials are loaded or any repository work
		// starts.
		if (hasRequestExpired()) {
			fLogger.warn("CreateTagProbe request for tracker id " + getTrackerId()
					+ " has expired and it won't process.");
			cancelResponse();
			return;
		}

		logTrackerInfo("Starting processing on the MID Server");

		Credential credential = loadCredential();

		GitRepository gitRepository = null;
		try {
			gitRepository = new GitRepository(getRepoUrl(), getParameter("sys_id"), credential, getTrackerId());

			// Get the incoming bundle
			File incomingBundle = gitRepository.getBundleFileForInit();

			logTrackerInfo("Getting the incoming bundle");
			saveBundleFromAttachment(incomingBundle);

			fLogger.info("Loading git repository");
			gitRepository.loadGit();

			logTrackerInfo("Validating Application");

			fLogger.info("Checking for duplicate tags in remote");

			// Runs before pushTag; if it throws, the catch records the failure and the push and
			// bundling are skipped.
			gitRepository.checkDuplicateTag(getTagName());

			logTrackerInfo("Committing new tag to source control");

			gitRepository.pushTag(getTagName());

			logTrackerInfo("Creating the outgoing bundle");
			gitRepository.bundle();
			saveBundleToAttachment(gitRepository.getOutgoingBundleFileName());

			logTrackerInfo("Processing completed on the MID Server");

		} catch (Exception e) {
			handleFailure(e);
		} finally { // clean up objects
			// Stays null when the GitRepository constructor itself throws, so there is nothing to
			// release.
			if (gitRepository != null) {
				gitRepository.cleanUp();
			}
		}

		// Reached after both success and a handled failure, so the sys_id repository directory is
		// deleted and a result is created either way.
		cleanUp();
		createOutputResult(getTrackerId());
	}

	public CreateTagProbe(Map<String, String> parameters) {
		super(parameters);

	}

}
