/*
 * Source-control probe that exports an application to a repository for the first time: restores
 * the incoming bundle, pushes the application's branch to the remote (creating it there), and
 * returns the resulting repository as an outgoing bundle attachment.
 */
package com.quavonia.mid.probe.sourcecontrol;

import com.glide.sourcecontrol.ISourceControlConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;

public class ExportNewApplicationProbe extends SourceControlProbe {

	private static final Logger fLogger = LoggerFactory.getLogger(ExportNewApplicationProbe.class);

	public ExportNewApplicationProbe(Map<String, String> parameters) {
		super(parameters);
	}

	@Override
	public void probe() throws AAutomationException {
		if (hasRequestExpired()) {
			fLogger.warn("ExportNewApplicationProbe request for tracker id " + getTrackerId() + " has expired and it won't process.");
			cancelResponse();
			return;
		}
		logTrackerInfo("Starting processing on the MID Server");
		Credential credential = loadCredential();
		GitRepository gitRepository = null;
		try {
			gitRepository = new GitRepository(getRepoUrl(), getParameter("sys_id"), credential, getTrackerId());
			logTrackerInfo("Getting the incoming bundle");
			saveBundleFromAttachment(gitRepository.getBundleFileForInit());

			fLogger.info("Loading git repository");
			gitRepository.loadGit();

			fLogger.info("Fetching from remote repository");
			gitRepository.fetch();

			logTrackerInfo("Attempting to Export App");
			String branch = StringUtil.notNil(getNewBranch()) ? getNewBranch() : getCurrentBranch();
			if (StringUtil.nil(branch))
				branch = "master";
			if (gitRepository.branchExistsOnRemote(branch))
				gitRepository.push(false, branch);
			else
				gitRepository.push(false, ISourceControlConstants.PUSH_CODE_SUCCESS_CREATE_BRANCH, branch);

			logTrackerInfo("Creating the outgoing bundle");
			gitRepository.bundle();
			saveBundleToAttachment(gitRepository.getOutgoingBundleFileName());
			logTrackerInfo("Processing completed on the MID Server");
		} catch (Exception e) {
			handleFailure(e);
		} finally {
			if (gitRepository != null)
				gitRepository.cleanUp();
		}
		cleanUp();
		createOutputResult(getTrackerId());
	}
}
