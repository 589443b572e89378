/*
 * A local JGit working repository tied to one remote URL. The repository is loaded either by
 * cloning the remote or, through the subclass, from a bundle file; it then fetches, branches,
 * commits, pushes and tags against the remote as "origin", and writes all its refs back out as
 * a bundle. Subclasses give the folders, the authentication and the progress reporting.
 */
package com.glide.sourcecontrol;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.BundleWriter;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.TagOpt;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public abstract class AGitRepository implements ISourceControlConstants {
	protected static final String REMOTE = "origin";

	protected final String fUrl;
	protected final String fFolderName;
	private final String fUserName;
	private final String fPassword;
	private boolean fCloneFromRemote;
	protected Git fGit;

	/** userName and password may be null when the subclass authenticates in its own way. */
	protected AGitRepository(String url, String folderName, String userName, String password) {
		fUrl = url;
		fFolderName = folderName;
		fUserName = userName;
		fPassword = password;
	}

	protected abstract File getOrCreateRepoRootFolder() throws IOException;
	public abstract boolean usesMidServer();
	protected abstract String format(String key, String... arguments);
	protected abstract void getTrackerByName(String trackerName);
	protected abstract void updateResult(String trackerName, HashMap<String, String> result);
	protected abstract void success(String trackerName, String trackerMessage);
	protected abstract void updateDetailMessage(String trackerName, String trackerDetail);
	protected abstract void setMaxProgressValue(String trackerName, int i);
	protected abstract void updateProgressValue(String trackerName, int i);
	/** The file bundle() writes to. */
	protected abstract File getBundleFileForBundle() throws IOException, SourceControlException;
	/** Loads the repository from a bundle into gitDir when it is not cloned from the remote. */
	protected abstract Git cloneGitFromBundle(File gitDir) throws IOException, SourceControlException, GitAPIException;

	/** True: loadGit clones the remote; false (default): loadGit restores from a bundle. */
	public void setCloneFromRemote(boolean cloneFromRemote) {
		fCloneFromRemote = cloneFromRemote;
	}

	public void loadGit() throws IOException, SourceControlException, GitAPIException {
		File dir = getOrCreateRepoRootFolder();
		if (fCloneFromRemote) {
			org.eclipse.jgit.api.CloneCommand clone = Git.cloneRepository().setURI(fUrl).setDirectory(dir).setRemote(REMOTE).setCloneAllBranches(true);
			setAuthentication(clone, fUrl);
			fGit = clone.call();
		} else {
			fGit = cloneGitFromBundle(dir);
		}
	}

	/**
	 * Initialises gitDir, copies every branch and tag of the bundle in as local refs, checks out the
	 * bundle's HEAD branch and points "origin" at the remote URL.
	 */
	protected Git fetchFromBundle(File gitDir, File bundle) throws IOException, GitAPIException {
		Git git = Git.init().setDirectory(gitDir).call();
		FetchResult result = git.fetch().setRemote(bundle.getAbsolutePath())
				.setRefSpecs(new RefSpec("+refs/heads/*:refs/heads/*")).setTagOpt(TagOpt.FETCH_TAGS).call();
		StoredConfig config = git.getRepository().getConfig();
		config.setString("remote", REMOTE, "url", fUrl);
		config.setString("remote", REMOTE, "fetch", "+refs/heads/*:refs/remotes/" + REMOTE + "/*");
		config.save();
		Ref head = result.getAdvertisedRef(Constants.HEAD);
		String branch = null;
		if (head != null) {
			for (Ref r : result.getAdvertisedRefs())
				if (r.getName().startsWith(Constants.R_HEADS) && r.getObjectId().equals(head.getObjectId())) {
					branch = r.getName();
					break;
				}
		}
		if (branch == null && !git.branchList().call().isEmpty())
			branch = git.branchList().call().get(0).getName();
		if (branch != null) {
			RefUpdate link = git.getRepository().updateRef(Constants.HEAD);
			link.link(branch);
			git.reset().setMode(ResetCommand.ResetType.HARD).setRef(branch).call();
		}
		return git;
	}

	/** Authenticates with the user name and password given at construction, if any. */
	protected void setAuthentication(TransportCommand tc, String url) {
		if (fUserName != null)
			tc.setCredentialsProvider(new UsernamePasswordCredentialsProvider(fUserName, fPassword == null ? "" : fPassword));
	}

	public void fetch() throws GitAPIException {
		FetchCommand fc = fGit.fetch().setRemote(REMOTE).setTagOpt(TagOpt.FETCH_TAGS);
		setAuthentication(fc, fUrl);
		fc.call();
	}

	/**
	 * Branches holding the given commit (all when null), local ones for a null mode, else those
	 * of the ListBranchCommand.ListMode named.
	 */
	public List<Ref> branchList(String containsCommit, String listMode) throws GitAPIException {
		ListBranchCommand lb = fGit.branchList();
		if (listMode != null)
			lb.setListMode(ListBranchCommand.ListMode.valueOf(listMode));
		if (containsCommit != null)
			lb.setContains(containsCommit);
		return lb.call();
	}

	/** The branch name without refs/heads/ or refs/remotes/origin/. */
	public String getShortBranchName(Ref ref) {
		String name = ref.getName();
		String remotePrefix = Constants.R_REMOTES + REMOTE + "/";
		if (name.startsWith(remotePrefix))
			return name.substring(remotePrefix.length());
		return Repository.shortenRefName(name);
	}

	public String getCurrentBranch() throws IOException {
		return fGit.getRepository().getBranch();
	}

	public File getRepoDirectory() {
		return fGit.getRepository().getWorkTree();
	}

	public void add(String filePattern) throws GitAPIException {
		fGit.add().addFilepattern(filePattern).call();
	}

	public void commit(String message) throws GitAPIException {
		fGit.commit().setMessage(message).call();
	}

	public void createBranch(String branchName) throws GitAPIException {
		fGit.branchCreate().setName(branchName).call();
	}

	/**
	 * Checks out a local branch; with createIfMissing a missing local branch is created, tracking
	 * the remote branch of that name when there is one, else from the current HEAD.
	 */
	public void checkout(String branchName, boolean createIfMissing) throws GitAPIException, IOException {
		boolean create = createIfMissing && fGit.getRepository().findRef(Constants.R_HEADS + branchName) == null;
		org.eclipse.jgit.api.CheckoutCommand co = fGit.checkout().setName(branchName).setCreateBranch(create);
		if (create && fGit.getRepository().findRef(Constants.R_REMOTES + REMOTE + "/" + branchName) != null)
			co.setStartPoint(REMOTE + "/" + branchName).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK);
		co.call();
	}

	public void deleteBranch(String branchName, boolean force) throws GitAPIException {
		fGit.branchDelete().setBranchNames(branchName).setForce(force).call();
	}

	public void push(boolean force, String branchName) throws GitAPIException, SourceControlException {
		push(force, PUSH_CODE_SUCCESS, branchName);
	}

	/** Pushes the local branch to the remote branch of the same name; successCode names the result reported. */
	public void push(boolean force, String successCode, String branchName) throws GitAPIException, SourceControlException {
		String ref = Constants.R_HEADS + branchName;
		pushRefSpec(new RefSpec(ref + ":" + ref).setForceUpdate(force));
		success(fFolderName, successCode + ": " + branchName);
	}

	/** Creates the tag on the current HEAD and pushes it. */
	public void pushTag(String tagName) throws GitAPIException, SourceControlException {
		fGit.tag().setName(tagName).call();
		String ref = Constants.R_TAGS + tagName;
		pushRefSpec(new RefSpec(ref + ":" + ref));
	}

	private void pushRefSpec(RefSpec spec) throws GitAPIException, SourceControlException {
		PushCommand pc = fGit.push().setRemote(REMOTE).setRefSpecs(spec);
		setAuthentication(pc, fUrl);
		for (PushResult result : pc.call())
			for (RemoteRefUpdate update : result.getRemoteUpdates())
				if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE)
					throw new SourceControlException("Push of " + update.getRemoteName() + " failed: " + update.getStatus()
							+ (update.getMessage() == null ? "" : " " + update.getMessage()));
	}

	/** Throws DUPLICATE_TAG when the remote already has the tag. */
	public void checkDuplicateTag(String tagName) throws GitAPIException, SourceControlException {
		LsRemoteCommand ls = fGit.lsRemote().setRemote(REMOTE).setTags(true);
		setAuthentication(ls, fUrl);
		for (Ref ref : ls.call())
			if (ref.getName().equals(Constants.R_TAGS + tagName))
				throw new SourceControlException(ErrorCode.DUPLICATE_TAG);
	}

	/** Writes HEAD, every local branch and every tag to getBundleFileForBundle(). */
	public void bundle() throws IOException, SourceControlException {
		Repository repo = fGit.getRepository();
		BundleWriter writer = new BundleWriter(repo);
		List<Ref> refs = new ArrayList<Ref>(repo.getRefDatabase().getRefsByPrefix(Constants.R_HEADS));
		refs.addAll(repo.getRefDatabase().getRefsByPrefix(Constants.R_TAGS));
		for (Ref ref : refs)
			if (ref.getObjectId() != null)
				writer.include(ref);
		Ref head = repo.exactRef(Constants.HEAD);
		if (head != null && head.getObjectId() != null)
			writer.include(Constants.HEAD, head.getObjectId());
		OutputStream os = new BufferedOutputStream(new FileOutputStream(getBundleFileForBundle()));
		try {
			writer.writeBundle(NullProgressMonitor.INSTANCE, os);
		} finally {
			os.close();
		}
	}
}
