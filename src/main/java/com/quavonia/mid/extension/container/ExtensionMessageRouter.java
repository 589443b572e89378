/*
 * Turns an ECC command message into a call on the extension container. The payload's parameter
 * block is read into a map, and a context is built from its class name, extension name, context
 * sys_id and context name plus the message's agent. The ExtensionCommand value then picks which
 * container method runs. Exceptions from the container propagate to the caller unchanged.
 */
package com.quavonia.mid.extension.container;

import com.glide.util.XMLParameters;
import com.glideapp.ecc.ECCMessage;
import com.google.inject.Inject;
import com.quavonia.mid.extension.ExtensionConstants;
import com.draritra.automation_common.mid.extension.api.ExtensionContext;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionException;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;

import java.util.HashMap;
import java.util.Map;

/**
 * Decode a message and route it to either a specific Extension (by context.sys_id), or via a static call to the
 * Extension Container.
 *
 */
public class ExtensionMessageRouter {
	private final ExtensionContainer fContainer;
	
	@Inject
	public ExtensionMessageRouter(ExtensionContainer container) {
		fContainer = container;
	}

	/** Given a MID Extension command, decode and route the command.
	 * 
	 * All messages must be of ECCMessageType = Command
	 * Payload is a standard MIDUtil parameters block, where all of the information is reduced to string parameters
	 * The syntax for each of the commands is:
	 * 
	 * 	TestParameters (loads a new version of the Extension and calls the testParameters method on the proposed Parameter set):
	 * 		ExtensionClassName: Extension class to load
	 * 		Extension parameters: Any Extension parameters
	 * 
	 * 	Start (loads a new version of the Extension and calls the start method of the Extension with the current set of Parameters):
	 * 		ExtensionClassName: Extension class to load
	 * 		ContextSysId: The sys_id of the current MID Extension Context record as sort of an ID
	 * 		Extension parameters: Any Extension parameters
	 * 
	 * 	Stop (calls the stop method for an already running Extension:
	 * 		ContextSysId: The sys_id of the current MID Extension Context record as sort of an ID
	 * 
	 * 	Restart (calls the stop method for an already running Extension, followed by a call to the start method)
	 * 		ContextSysId: The sys_id of the current MID Extension Context record as sort of an ID
	 * 		Extension parameters: Any Extension parameters
	 * 
	 * 	UpdateParameters (calls the updateParameters method for an already running Extension)
	 * 		ContextSysId: The sys_id of the current MID Extension Context record as sort of an ID
	 * 		Extension parameters: Any Extension parameters
	 * 
	 * The original message is the parent of any bad reponse or any resonse from the Extension itself.
	 * 
	 * @param message An ECC Message with the messageType command
	 *  
	 * @throws ClassCastException if an attempt is made to instantiate a non IExtension class
	 * @throws ClassNotFoundException if the Extension class cannot be found
	 * @throws InvalidExtensionParameterException This is thrown if any Extension parameters are invalid
	 * @throws InvalidExtensionException The Extension is not valid, or is not active (restart, stop, update)
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	public void routeMessage(ECCMessage message) throws ClassCastException, ClassNotFoundException, InvalidExtensionParameterException, InvalidExtensionException, InstantiationException, IllegalAccessException {
		/*
		 * Get the Extension Context from the parmeters block, and decode it
		 */
		String payload = message.getPayload();
		XMLParameters xmlParams = new XMLParameters(payload);
		
		// The parameters are copied into a new HashMap, and this full map, control entries such as
		// ExtensionCommand included, is what the container passes on as extension parameters.
		Map<String, String> params = new HashMap<String, String>(xmlParams.getMap());
		String extensionClassName = params.get(ExtensionConstants.EXTENSION_CLASS_NAME);
		String extensionName = params.get(ExtensionConstants.EXTENSION_NAME);
		String contextSysId = params.get(ExtensionConstants.CONTEXT_SYS_ID);
		String contextName = params.get(ExtensionConstants.CONTEXT_NAME);
		// Every command gets a context built the same way; keys absent from the payload leave the
		// matching fields null, as with test requests that carry no sys_id.
		ExtensionContext context = new ExtensionContext(extensionClassName, extensionName, contextSysId, contextName, message.getAgent());
		
		// valueOf needs the exact constant name: a missing ExtensionCommand throws
		// NullPointerException and an unknown one throws IllegalArgumentException, before any
		// container call is made.
		ExtensionCommand cmd = ExtensionCommand.valueOf(params.get(ExtensionConstants.EXTENSION_COMMAND));		
		switch (cmd) {
		case TEST_PARAMETERS:
			// Builds a throwaway instance to validate the parameters; nothing is registered or
			// started.
			fContainer.testParameters(context, params);
			break;
			
		case START:
			// A sys_id that is already running is ignored by the container rather than reported.
			fContainer.start(context, params);
			break;
			
		case STOP:
			// Stop takes no parameters; STOP, RESTART and UPDATE_PARAMETERS fail with
			// InvalidExtensionException when the sys_id is not running.
			fContainer.stop(context);
			break;
			
		case RESTART:
			fContainer.restart(context, params);
			break;
			
		case UPDATE_PARAMETERS:
			fContainer.updateParameters(context, params);
			break;
			
		default:
			// Reached only by an ExtensionCommand constant that has no case above.
			throw new IllegalArgumentException();
		}
	}
}
