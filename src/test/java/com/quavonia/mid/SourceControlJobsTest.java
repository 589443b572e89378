/*
 * The source-control probes against a local bare git repository (file://), with their execution
 * tracker, credential and bundle attachments in the instance stand-in.
 */
package com.quavonia.mid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.BundleWriter;
import org.junit.BeforeClass;
import org.junit.Test;

public class SourceControlJobsTest {

	private static File sRoot;
	private static File sRemote;
	private static String sCredentialId;

	@BeforeClass
	public static void createRemote() throws Exception {
		Map<String, String> credential = new HashMap<String, String>();
		credential.put("type", "basic_auth");
		credential.put("name", "git");
		credential.put("user_name", "git");
		credential.put("password", "git-pw");
		sCredentialId = AgentHarness.instance().insert("discovery_credentials", credential);
		sRoot = Files.createTempDirectory("remote").toFile();
		sRemote = new File(sRoot, "app.git");
		Git.init().setBare(true).setDirectory(sRemote).call().close();
		try (Git git = Git.cloneRepository().setURI(sRemote.toURI().toString()).setDirectory(new File(sRoot, "first")).call()) {
			commit(git, "app.xml", "<app/>");
			git.push().call();
		}
	}

	private static RevCommit commit(Git git, String file, String content) throws Exception {
		Files.write(new File(git.getRepository().getWorkTree(), file).toPath(), content.getBytes("UTF-8"));
		git.add().addFilepattern(file).call();
		return git.commit().setMessage(file).setAuthor("t", "t@localhost").setCommitter("t", "t@localhost").call();
	}

	private static String row(String table, String... pairs) throws Exception {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put(pairs[i], pairs[i + 1]);
		return AgentHarness.instance().insert(table, row);
	}

	/** A clone with one more commit on the given branch, bundled and attached to the instance. */
	private static String bundleAttachment(String branch, String file) throws Exception {
		File dir = Files.createTempDirectory(sRoot.toPath(), "local").toFile();
		try (Git git = Git.cloneRepository().setURI(sRemote.toURI().toString()).setDirectory(dir).call()) {
			git.checkout().setCreateBranch(!branch.equals("master")).setName(branch).call();
			commit(git, file, "<" + file + "/>");
			Repository repo = git.getRepository();
			BundleWriter writer = new BundleWriter(repo);
			writer.include(repo.exactRef("refs/heads/" + branch));
			writer.include("HEAD", repo.resolve("HEAD"));
			File bundle = new File(dir.getParentFile(), dir.getName() + ".bundle");
			try (OutputStream os = new FileOutputStream(bundle)) {
				writer.writeBundle(NullProgressMonitor.INSTANCE, os);
			}
			return row("sys_attachment", "file_name", "incoming.bundle", "data",
					Base64.getEncoder().encodeToString(Files.readAllBytes(bundle.toPath())));
		}
	}

	private static String run(String probe, String url, String trackerId, String extra) throws Exception {
		String id = AgentHarness.queue("sourcecontrol." + probe, "", "", "<parameters><url>" + url + "</url><tracker_id>"
				+ trackerId + "</tracker_id><sys_app_id>app1</sys_app_id><credential_id>" + sCredentialId
				+ "</credential_id>" + extra + "</parameters>");
		return AgentHarness.response(id).get("payload");
	}

	private static String remoteRef(String ref) throws Exception {
		try (Git git = Git.open(sRemote)) {
			org.eclipse.jgit.lib.ObjectId id = git.getRepository().resolve(ref);
			return id == null ? null : id.name();
		}
	}

	@Test
	public void testConnectionReachesTheRepositoryAndPushesAScratchBranch() throws Exception {
		String trackerId = row("sys_execution_tracker", "message", "");
		String payload = run("TestConnectionProbe", sRemote.toURI().toString(), trackerId, "");
		assertFalse(payload, payload.contains(" error=\""));
		String message = AgentHarness.await("sys_execution_tracker", "sys_id=" + trackerId, 5).get("message");
		assertTrue(message, message.startsWith("push_success: scratch/"));
	}

	@Test
	public void importReturnsTheRepositoryAsABundleAttachment() throws Exception {
		String target = row("ecc_agent_attachment", "name", "import");
		String payload = run("ImportApplicationProbe", sRemote.toURI().toString(), "", "<agent_attachment_id>" + target
				+ "</agent_attachment_id>");
		assertFalse(payload, payload.contains(" error=\""));
		Map<String, String> bundle = AgentHarness.await("sys_attachment", "table_sys_id=" + target, 5);
		String text = new String(Base64.getDecoder().decode(bundle.get("data")), "ISO-8859-1");
		assertTrue(text, text.startsWith("# v2 git bundle") && text.contains(remoteRef("refs/heads/master")));
	}

	@Test
	public void exportPushesTheBundledBranchAndCreateTagPushesItsTag() throws Exception {
		String attachment = bundleAttachment("feature", "feature.xml");
		String payload = run("ExportApplicationProbe", sRemote.toURI().toString(), "", "<attachment_id>" + attachment
				+ "</attachment_id><current_branch>feature</current_branch><new_branch>feature</new_branch>"
				+ "<agent_attachment_id>" + row("ecc_agent_attachment", "name", "export") + "</agent_attachment_id>");
		assertFalse(payload, payload.contains(" error=\""));
		assertNotNull(remoteRef("refs/heads/feature"));

		payload = run("CreateTagProbe", sRemote.toURI().toString(), "", "<attachment_id>" + bundleAttachment("master", "tag.xml")
				+ "</attachment_id><tag_name>v1</tag_name><agent_attachment_id>" + row("ecc_agent_attachment", "name", "tag")
				+ "</agent_attachment_id>");
		assertFalse(payload, payload.contains(" error=\""));
		assertNotNull(remoteRef("refs/tags/v1"));
	}

	@Test
	public void failuresAreReportedWithTheirErrorCodes() throws Exception {
		String expired = AgentHarness.queue("sourcecontrol.TestConnectionProbe", "", "",
				"<parameters><url>" + sRemote.toURI() + "</url><request_exp_time>2000-01-01 00:00:00</request_exp_time></parameters>");
		String missing = run("TestConnectionProbe", new File(sRoot, "none.git").toURI().toString(), "", "");
		assertTrue(missing, missing.contains("UNREACHABLE_REPOSITORY"));

		String noBranch = run("ExportApplicationProbe", sRemote.toURI().toString(), "", "<attachment_id>"
				+ bundleAttachment("master", "other.xml") + "</attachment_id><current_branch>no-such-branch</current_branch>");
		assertTrue(noBranch, noBranch.contains(" error=\""));

		// The expired request, queued first, is cancelled: it gets no answer.
		assertTrue(AgentHarness.instance().query("ecc_queue", "response_to=" + expired).isEmpty());
	}
}
