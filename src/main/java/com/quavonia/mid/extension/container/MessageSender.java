/*
 * Builds outgoing ECC messages for one extension context and hands them to the event system as
 * SendMessageEvents. Document and map payloads are normalised into a 'parameters' root with the
 * context sys_id appended, then turned into XML text; a plain string payload skips that step.
 * Errors go out with state 'error', the error text and the error topic. The error topic is fixed
 * at construction, while the normal topic can be changed.
 */
package com.quavonia.mid.extension.container;

import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.extension.ExtensionConstants;
import com.quavonia.mid.services.Events;
import com.draritra.automation_common.mid.extension.api.ExtensionContext;
import com.draritra.automation_common.mid.extension.api.IMessageSender;

import java.text.MessageFormat;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An implementation of a messaging client for an Extension.
 * This implementation creates messages from IExtension to return to the platform.
 * 
 * In the orinary course of events, only <i>createNewDocument, sendMessage,</i> 
 * and <i>sendErrorMessage</i> should ever be needed.  Most other calls are made when constructing
 * the object in order to create standard messages by default.
 *
 */
public class MessageSender implements IMessageSender {
	private final ExtensionContext fContext;
	private String fTopic;
	private final String fErrorTopic;
	private final String fMessageName;

	/**
	 * Create a new instance of the Extension Message Sender
	 * @param context the Extension Context
	 */
	public MessageSender(ExtensionContext context) {
		fContext = context;
		
		/*
		 * The default message topic for UI messages are "MIDExtension:testName", where testName is
		 * the final portion of the MID Extension class name (everything past the final .).
		 */
		String extClassName = context.getExtensionClassName();
		// Keeps the text after the last dot, so 'a.b.Ping' gives the topic 'MIDExtension:Ping'; a
		// name with no dot is used whole.
		int lastDot = extClassName.lastIndexOf('.');
		if (lastDot > -1) {
			extClassName = extClassName.substring(lastDot + 1);
		}
		
		fTopic = "MIDExtension:" + extClassName;
		// The error topic is captured here once, so setMessageTopic later changes only the topic
		// for normal messages. The name below comes out as extension name, context name and
		// sys_id, for example 'Ping:Main(abc)'.
		fErrorTopic = fTopic;
		
		/*
		 * The default message name is MIDExtension_name:ExtensionInstance_name(ExtensionInstance_sysId)
		 */
		fMessageName = MessageFormat.format("{0}:{1}({2})", context.getExtensionName(), context.getContextName(), context.getContextSysId()); 
	}
	
	@Override
	public void setMessageTopic(String topic) {
		fTopic = topic;
	}
	
	@Override
	public Document createNewDocument(String rootElementName) {
		Document doc;
		
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} 
		
		// With a null name the document has no root element, which the private sendMessage treats
		// the same as a null payload.
		if (rootElementName != null) {
			Element root = doc.createElement(rootElementName);
			doc.appendChild(root);
		}
		
		return doc;
	}
	
	@Override
	public void sendMessage(String payload) {
		// The string is sent as given: it is not wrapped in a parameters block and no ContextSysId
		// is added.
		sendMessageWithError(payload, null);
	}
	
	@Override
	public void sendMessage(Map<String, String> parameters) {
		Document doc = createNewDocument("parameters");
		
		// Each entry becomes a parameter element with name and value attributes.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			addParameter(doc, entry.getKey(), entry.getValue());
		}
		
		sendMessage(doc, null);
	}
	
	@Override
	public void sendMessage(Document payload) {
		sendMessage(payload, null);
	}

	@Override
	public void sendErrorMessage(Throwable error) {
		// A throwable whose message is null is reported by its string form, so it is still sent
		// as an error with the error topic.
		sendMessage(null, (error.getMessage() != null) ? error.getMessage() : error.toString());
	}
	
	@Override
	public void sendErrorMessage(String errorMessage) {
		sendMessage(null, errorMessage);
	}
	
	@Override
	public void sendErrorMessage(Document payload, Throwable error) {
		sendMessage(payload, (error.getMessage() != null) ? error.getMessage() : error.toString());
	}
	
	/**
	 * If payload is a parameter block, send it, otherwise convert it to a parameter block
	 * @param payload payload to send, or null to send an empty messsage
	 * @param errorMessage Error message to insert, or null to skip
	 */
	private void sendMessage(Document payload, String errorMessage) {
		Document doc;
		
		if ((payload != null) && 
			(payload.getDocumentElement() != null)){
			
			Element root = payload.getDocumentElement();
			// A root named 'parameters' is used in place; any other root is moved into a new
			// parameters block, so a 'result' root ends up as parameters/result followed by the
			// sys_id parameter.
			if (root.getNodeName().equals("parameters")) {
				doc = payload;
			} else {
				doc = createNewDocument("parameters");
				// adoptNode moves the node out of the caller's document before it is appended
				// here.
				doc.getDocumentElement().appendChild(doc.adoptNode(root));
			}
		} else {
			doc = createNewDocument("parameters");
		}
		
		// Appended unconditionally, so a payload that already contains ContextSysId will carry it
		// twice.
		addParameter(doc, ExtensionConstants.CONTEXT_SYS_ID, fContext.getContextSysId());
		String xmlPayload = XMLUtil.toString(doc);
		
		sendMessageWithError(xmlPayload, errorMessage);
	}

	/**
	 * Sending the message here
	 * 
	 * @param payload The payload for the resposnse message
	 * @param errorMessage The error message to send, or null to skip
	 */
	private void sendMessageWithError(String payload, String errorMessage) {
		ECCMessage msg = new ECCMessage();
		msg.setAgent(fContext.getAgent());
		msg.setName(fMessageName);
		msg.setTopic((errorMessage == null) ? fTopic : fErrorTopic);

		msg.setPayload(payload);
		
		if (errorMessage != null) {
			msg.setState("error");
			msg.setError(errorMessage);
		}
		
		Events.fire(new SendMessageEvent(msg));
	}
	
	/**
	 * Append a name/value parameter element to the document root
	 */
	private void addParameter(Document doc, String name, String value) {
		Element param = doc.createElement("parameter");
		param.setAttribute("name", name);
		param.setAttribute("value", value);
		doc.getDocumentElement().appendChild(param);
	}
}
