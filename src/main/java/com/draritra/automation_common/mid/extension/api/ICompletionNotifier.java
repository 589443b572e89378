/*
 * Told when a task run by an extension executor ends; throwable is null on normal completion.
 */
package com.draritra.automation_common.mid.extension.api;

public interface ICompletionNotifier {
	void completionHandler(Runnable runnable, Throwable throwable);
}
