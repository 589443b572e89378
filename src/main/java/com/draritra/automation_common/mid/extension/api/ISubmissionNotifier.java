/*
 * Told on the worker thread right before an extension executor runs a task.
 */
package com.draritra.automation_common.mid.extension.api;

public interface ISubmissionNotifier {
	void submissionHandler(Runnable runnable);
}
