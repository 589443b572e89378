/*
 * Base of extensions. Keeps what init hands over and gives subclasses the context, task
 * execution on the extension pool, credential iteration and message sending. It tracks the
 * threads running its tasks, and stop() interrupts them.
 */
package com.draritra.automation_common.mid.extension.api;

import com.draritra.automation_common.integration.creds.CredentialType;
import com.draritra.automation_common.integration.creds.ICredentialsIterator;
import com.draritra.automation_common.integration.creds.ICredentialsProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AExtension implements IExtension, ISubmissionNotifier, ICompletionNotifier {
	private ExtensionContext fContext;
	private IExtensionExecutor fExecutor;
	private ICredentialsProvider fCredentialsProvider;
	private IMessageSender fSender;
	private final Map<Runnable, Thread> fRunning = new ConcurrentHashMap<Runnable, Thread>();

	public void init(ExtensionContext context, IExtensionExecutor executor, ICredentialsProvider credentialsProvider,
			IMessageSender sender) {
		fContext = context;
		fExecutor = executor;
		fCredentialsProvider = credentialsProvider;
		fSender = sender;
		executor.addSubmissionNotifier(this);
		executor.addCompletionNotifier(this);
	}

	public ExtensionContext getContext() {
		return fContext;
	}

	public String getSysId() {
		return fContext.getContextSysId();
	}

	/** Runs the task on a thread of the extension pool. */
	protected void execute(Runnable task) {
		fExecutor.execute(task);
	}

	protected ICredentialsIterator getCredentialsIterator(CredentialType[] types, String affinityId, String credId,
			String credTag) {
		return fCredentialsProvider.iterator(types, affinityId, credId, credTag);
	}

	protected void sendMessage(String payload) {
		fSender.sendMessage(payload);
	}

	protected void sendMessage(Map<String, String> parameters) {
		fSender.sendMessage(parameters);
	}

	public void submissionHandler(Runnable runnable) {
		fRunning.put(runnable, Thread.currentThread());
	}

	public void completionHandler(Runnable runnable, Throwable throwable) {
		fRunning.remove(runnable);
	}

	/** Interrupts the threads still running this extension's tasks. */
	public void stop() {
		for (Thread t : fRunning.values())
			t.interrupt();
	}
}
