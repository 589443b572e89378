/*
 * Makes JGit reach an ssh:// or user@host: remote through JSch with the repository credential:
 * the SSH private key (with its passphrase) when the credential has one, else the password. Each
 * git command JGit runs on the remote becomes a JSch exec channel wrapped as a Process.
 */
package com.quavonia.mid.sourcecontrol.git;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.ssh.api.SSHEngine;
import com.glide.util.StringUtil;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;

public class GitSSHTransportConfigCallback implements TransportConfigCallback {

	private final Credential fCredential;

	public GitSSHTransportConfigCallback(Credential credential) {
		fCredential = credential;
	}

	@Override
	public void configure(Transport transport) {
		if (transport instanceof SshTransport)
			((SshTransport) transport).setSshSessionFactory(new CredentialSessionFactory());
	}

	private final class CredentialSessionFactory extends SshSessionFactory {

		@Override
		public String getType() {
			return "mid-jsch";
		}

		@Override
		public RemoteSession getSession(URIish uri, CredentialsProvider credentialsProvider, FS fs, int tms)
				throws TransportException {
			String user = StringUtil.notNil(uri.getUser()) ? uri.getUser() : fCredential.getUsername();
			try {
				JSch jsch = new JSch();
				if (StringUtil.notNil(fCredential.getKey())) {
					byte[] passphrase = StringUtil.nil(fCredential.getPassPhrase()) ? null
							: fCredential.getPassPhrase().getBytes(StandardCharsets.UTF_8);
					jsch.addIdentity("git-" + user, fCredential.getKey().getBytes(StandardCharsets.UTF_8), null, passphrase);
				}
				Session session = jsch.getSession(user, uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 22);
				if (StringUtil.notNil(fCredential.getPassword()))
					session.setPassword(fCredential.getPassword());
				SSHEngine.checkHostKeys(jsch, session);
				session.connect(tms > 0 ? tms * 1000 : 0);
				return new JschRemoteSession(session);
			} catch (JSchException e) {
				throw new TransportException(uri, e.getMessage(), e);
			}
		}
	}

	private static final class JschRemoteSession implements RemoteSession {
		private final Session fSession;

		JschRemoteSession(Session session) {
			fSession = session;
		}

		@Override
		public Process exec(String command, int timeout) throws IOException {
			try {
				ChannelExec channel = (ChannelExec) fSession.openChannel("exec");
				channel.setCommand(command);
				final InputStream out = channel.getInputStream();
				final InputStream err = channel.getErrStream();
				final OutputStream in = channel.getOutputStream();
				channel.connect(timeout > 0 ? timeout * 1000 : 0);
				return new ChannelProcess(channel, in, out, err);
			} catch (JSchException e) {
				throw new IOException(e.getMessage(), e);
			}
		}

		@Override
		public void disconnect() {
			fSession.disconnect();
		}
	}

	/** A remote command on an exec channel, seen as a local process. */
	private static final class ChannelProcess extends Process {
		private final ChannelExec fChannel;
		private final OutputStream fIn;
		private final InputStream fOut;
		private final InputStream fErr;

		ChannelProcess(ChannelExec channel, OutputStream in, InputStream out, InputStream err) {
			fChannel = channel;
			fIn = in;
			fOut = out;
			fErr = err;
		}

		@Override
		public OutputStream getOutputStream() {
			return fIn;
		}

		@Override
		public InputStream getInputStream() {
			return fOut;
		}

		@Override
		public InputStream getErrorStream() {
			return fErr;
		}

		@Override
		public int waitFor() throws InterruptedException {
			while (!fChannel.isClosed())
				Thread.sleep(100);
			return fChannel.getExitStatus();
		}

		@Override
		public int exitValue() {
			if (!fChannel.isClosed())
				throw new IllegalThreadStateException("Remote command still running");
			return fChannel.getExitStatus();
		}

		@Override
		public void destroy() {
			fChannel.disconnect();
		}
	}
}
