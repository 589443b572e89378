/*
 * Sends an extension's messages (payloads, parameter maps or errors) to the instance under the
 * extension's topic.
 */
package com.draritra.automation_common.mid.extension.api;

import java.util.Map;

import org.w3c.dom.Document;

public interface IMessageSender {
	void setMessageTopic(String topic);

	Document createNewDocument(String rootElementName);

	void sendMessage(String payload);

	void sendMessage(Map<String, String> parameters);

	void sendMessage(Document payload);

	void sendErrorMessage(Throwable error);

	void sendErrorMessage(String errorMessage);

	void sendErrorMessage(Document payload, Throwable error);
}
