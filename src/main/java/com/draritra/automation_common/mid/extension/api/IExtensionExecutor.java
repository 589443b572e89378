/*
 * The part of the shared extension thread pool one extension sees: it runs the extension's tasks
 * and tells registered notifiers when they start and end.
 */
package com.draritra.automation_common.mid.extension.api;

public interface IExtensionExecutor {
	void execute(Runnable runnable);

	void addCompletionNotifier(ICompletionNotifier notifier);

	void removeCompletionNotifier(ICompletionNotifier notifier);

	void addSubmissionNotifier(ISubmissionNotifier notifier);

	void removeSubmissionNotifier(ISubmissionNotifier notifier);
}
