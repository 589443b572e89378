package com.quavonia.mid.probe.sourcecontrol;

import com.glide.sourcecontrol.ISourceControlConstants;
import com.glide.sourcecontrol.SourceControlException;
import com.glide.util.Guid;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.quavonia.mid.sourcecontrol.TrackerUtil;
import com.quavonia.mid.sourcecontrol.git.GitRepository;
import com.quavonia.mid.sourcecontrol.git.GitSourceControlHelper;
import com.quavonia.mid.sourcecontrol.git.GitWorkingDirectoryHelper;
import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.util.Map;

/**
 * Probe implementation for testing the connection with a remote url. This will
 * test 3 different possible scenarios: 
 * <ul>
 * 	<li>Connection is ok</li>
 * 	<li>User can do a fetch pull from the remote repository</li>
 * 	<li>User can do a push to the repository</li>
 * </ul>
 * 
 */
public class TestConnectionProbe extends SourceControlProbe {

	private static final Logger fLogger = LoggerFactory.getLogger(TestConnectionProbe.class);
	/**
	 * fOriginalBranchName is set by checkReadAccess and used to leave the scratch branch.
	 * fScratchBranchName stays null until checkWriteAccess picks a name.
	 */
	private String fOriginalBranchName;
	private String fScratchBranchName;
	protected GitRepository fGitRepo;
	/**
	 * When set through setInitialPull, validateApp is skipped.
	 */
	private boolean fInitialPull;

	@Override
	public void probe() {
		if (hasRequestExpired()) {
			fLogger.warn("TestConnectionProbe request for tracker id " + getTrackerId()
					+ " has expired and it won't process.");
			cancelResponse();
			return;
		}

		logTrackerInfo("Starting processing on the MID Server");
		Credential credential = loadCredential();
		try {
			// The repository is cloned from the remote, so a successful loadGit is what shows the
			// connection works.
			fGitRepo = new GitRepository(getRepoUrl(), getParameter("sys_id"), credential, getTrackerId());
			fGitRepo.setCloneFromRemote(true);
			fLogger.info("Loading git repository");
			fGitRepo.loadGit();
			logTrackerInfo("Connection is OK");
			validateRemoteRepository();
		} catch (Exception e) {
			Exception failure = e;
			fLogger.error("TestConnectionProbe failed: " + failure.getMessage());
			fLogger.error(failure.getMessage(), failure);

			// exceptions without a source control error code are too generic; wrap them so the UI gets a more meaningful message
			if (!(failure instanceof SourceControlException) || ((SourceControlException) failure).getErrorCode() == null) {
				failure = new SourceControlException(ISourceControlConstants.ErrorCode.UNREACHABLE_REPOSITORY);
			}
			handleFailure(failure);
		} finally {
			if (fGitRepo != null) {
				fGitRepo.cleanUp();
			}
		}
		// This runs after success and failure alike, deleting the working directory left by the
		// scratch branch work.
		cleanUp();
		createOutputResult(getTrackerId());
		fLogger.info("Processing completed on the MID Server");
	}

	/**
	 * Order matters: checkReadAccess records the branch that removeScratchBranch returns to, and
	 * checkWriteAccess runs last because it pushes to the remote.
	 */
	private void validateRemoteRepository() throws SourceControlException {
		TrackerUtil.updateTracker(getTrackerId(), "Checking user's read access");
		checkReadAccess();
		TrackerUtil.updateTracker(getTrackerId(), "Validating Application");
		validateApp();
		TrackerUtil.updateTracker(getTrackerId(), "Checking user's write access");
		checkWriteAccess();
	}

	public TestConnectionProbe(Map<String, String> parameters) {
		super(parameters);
	}

	private void checkReadAccess() throws SourceControlException {
		try {
			fOriginalBranchName = fGitRepo.getCurrentBranch();
		} catch (Exception e) {
			throw new SourceControlException(ISourceControlConstants.ErrorCode.UNREACHABLE_REPOSITORY);
		}
	}

	private void validateApp() throws SourceControlException {
		// We could check any part of remote repository at this point to check
		// the read access. For example,
		// that the remote repo has the right xml files or have something that
		// makes us think that this is a
		// valid service now repository. Then at the first import we would put
		// the repository as empty, which will
		// tell the user that the configuration is empty but no errors will be
		// raised.

		// in this case we do not need to check if the remote branch is empty,
		// and we skip the validation of the app
		if (fInitialPull) {
			return;
		}
		String sysAppSysId = getAppId();

		if (StringUtil.nil(sysAppSysId)) {
			throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
		}

		// A null value skips both checks below, so a repository without that tag passes.
		String remoteRepoSysAppSysId = GitWorkingDirectoryHelper.getLocalRepoSysAppTagValue(getParameter("sys_id"), "sys_id");
		if (remoteRepoSysAppSysId != null) {
			if (StringUtil.areEqual(remoteRepoSysAppSysId, "invalidSysAppFile")) {
				throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_INVALID_REPOSITORY);
			}

			// The app id from the payload must equal the one found in the local copy of the
			// repository.
			if (StringUtil.areNotEqual(sysAppSysId, remoteRepoSysAppSysId)) {
				throw new SourceControlException(ISourceControlConstants.ErrorCode.APP_IMPORT_CONFIG_AND_REPO_DIFFERENT);
			}
		}
	}

	private void checkWriteAccess() throws SourceControlException {
		try {
			// An empty branch list means an empty repository, so a commit is made first to have
			// something to branch from and push.
			if (fGitRepo.branchList(null, null).size() == 0) {
				// the remote repository does not have any branch..
				// we create the temp file and commit to avoid creating an error
				// on the push if the repo is empty.
				String dummyFileName = ".temp_" + Guid.generateSecureRand();
				GitSourceControlHelper.writeToFile(new File(fGitRepo.getRepoDirectory(), dummyFileName), "");
				fGitRepo.add(dummyFileName);
				fGitRepo.commit("Dummy file commit");
			}

			// A random suffix keeps each run from reusing an existing scratch branch.
			fScratchBranchName = "scratch/" + Guid.generateSecureRand();

			fGitRepo.createBranch(fScratchBranchName);
			fGitRepo.checkout(fScratchBranchName, true);
			// This push is the actual write check. Any failure in this block, including the dummy
			// commit, is reported as NO_WRITE_PERMISSION.
			fGitRepo.push(true, fScratchBranchName);
		} catch (Exception e) {
			throw new SourceControlException(ISourceControlConstants.ErrorCode.NO_WRITE_PERMISSION);
		} finally {
			// This runs whether or not the push succeeded.
			removeScratchBranch();
		}
	}

	/**
	 * Returns true when no scratch branch was created. On failure it sets a generic probe error,
	 * even if the push itself succeeded.
	 */
	private boolean removeScratchBranch() {
		try {
			if (StringUtil.notNil(fScratchBranchName)) {
				fGitRepo.checkout(fOriginalBranchName, true);
				fGitRepo.deleteBranch(fScratchBranchName, true);
			}
			return true;
		} catch (Exception e) {
			// we don't remove this temp branch from the local repo since it
			// might have files that we created (file for the merge). We delete
			// the local repo in the cleanup.
			Log.error(
					"Failed to clean up the scratch branch after checking write access for test connection. The local repository directory has been deleted.",
					e);
			setError(new SourceControlException(
					"Test Connection encountered an unexpected error while checking write access. Check the node log file"));
			return false;
		}
	}

	/**
	 * sets to check for the initial pull remote repo
	 */
	public void setInitialPull(boolean initialPull) {
		this.fInitialPull = initialPull;
	}

}
