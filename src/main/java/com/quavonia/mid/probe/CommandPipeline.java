/*
 * Runs a pipeline of commands decoded from the "payload" parameter and writes one result per
 * command. probe first calls parsePipeline, which reads the payload XML and deserializes each
 * automation_pipeline_command node into an ICommand. For each command it copies in the probe
 * parameters, then deserializes the filters, parsers and transformers found under that command's
 * nodes. The commands then execute in list order, each result carrying the command's name as an
 * attribute and its output as an element. Commands are kept in fCommands, which
 * getPipelineCommands exposes, so anything added there before probe also runs.
 */
package com.quavonia.mid.probe;

import com.glide.util.XMLDocument;
import com.draritra.automation_common.integration.exceptions.AAutomationException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.commons.credentials.CredentialsProviderFactory;
import com.draritra.core_automation_common.pipeline.ECCQueueDeserializer;
import com.draritra.core_automation_common.pipeline.ICommand;
import com.draritra.core_automation_common.pipeline.IComponent;
import com.draritra.core_automation_common.pipeline.IFilter;
import com.draritra.core_automation_common.pipeline.INeedCredentials;
import com.draritra.core_automation_common.pipeline.IParser;
import com.draritra.core_automation_common.pipeline.ITransformer;
import com.draritra.core_automation_common.pipeline.PipelineConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandPipeline extends AProbe {
  
  /**
   * XPath for the command nodes in the payload; each match becomes one ICommand.
   */
  private static final String XPATH_PIPELINE_COMMAND = "//parameters/automation_pipeline/automation_pipeline_command";
  /**
   * Holds the commands in execution order; parsePipeline fills it and getPipelineCommands shares
   * it.
   */
  private List<ICommand> fCommands;
  
  public CommandPipeline(Map<String, String> parameters) {
    super(parameters);
    fCommands = new ArrayList<ICommand>();
  }

  @Override
  public void probe() {
    try {
      parsePipeline();
      for (ICommand command : fCommands) {
        // Each command gets its own result element, which pop closes at the end of the iteration,
        // so newResult and pop must stay paired.
        newResult();
        setAttribute("name", command.getCommandName());
        
        // Pass the credential provider to commands that need credentials.
        if (command instanceof INeedCredentials) {
          ((INeedCredentials) command).setCredentialsProvider(CredentialsProviderFactory.getCredentialsProvider());
        }
        // Credentials are set before execute so they are in place when the command runs.
        String output = command.execute();
        createElement("output", output);
        // With credentials_debug true, debug info goes inside the current command's result, before
        // pop closes it.
        if (fParameters.getBooleanParameter("credentials_debug")) {
          createDebugInfoElement();
        }
        pop();
      }
    }
    catch (AAutomationException ex) {
      // Any AAutomationException, including one from parsePipeline, stops the remaining commands;
      // results already written stay in the payload.
      handleError(ex);
      // Pops only when the current element has an element parent, so a failure inside an open
      // result returns to its parent while a root-level current element is left alone.
      if (fPayload.getCurrentElement().getParentNode() instanceof Element) {
        pop();
      }
    }
  }
  
  public void parsePipeline() throws InvalidComponentParameterException {

    // With no payload, the commands already in fCommands run unchanged; only an empty list is an
    // error.
    if (!fOrigParameters.containsKey("payload")) {
      if (fCommands.size() == 0) {
        throw new InvalidComponentParameterException("Payload not found");
      }
      return;
    }

    // Read from fOrigParameters, the parameters as received, rather than fParameters.
    String payload = fOrigParameters.getRawParameter("payload").toString();

    XMLDocument document = new XMLDocument();
    document.parse(payload);
    NodeList commands = document.selectNodes(XPATH_PIPELINE_COMMAND);
    // A null node list counts as missing commands; an empty list falls through and adds nothing.
    if (commands == null) {
      throw new InvalidComponentParameterException("Command not found");
    }

    // Deserialize the command, filter, parser, and transformers.
    ECCQueueDeserializer deserializer = new ECCQueueDeserializer(PipelineConstants.AUTOMATION_PIPELINE_PACKAGE);

    // Appends each matched node, typed by its "type" attribute, to fCommands as an ICommand.
    deserializer.deserialize(commands, fCommands, "automation_pipeline_command", "type", ICommand.class);
    
    // Iterate all the deserialized commands.

    // Second level of component: filter, parser, and transformer.
    @SuppressWarnings("unchecked")
	Map<IComponent, NodeList> childNodes = deserializer.getNodeMap();
    // The node map links each deserialized command to the nodes its child components are read
    // from.
    for (IComponent command : childNodes.keySet()) {
      ICommand cmd = (ICommand) command;
    
      NodeList childComponents = childNodes.get(command);
      // Each node of the command is scanned, and its child nodes are deserialized three times,
      // each pass taking only the element name it asks for.
      for (int i = 0; i < childComponents.getLength(); i++) {
        Node parent = childComponents.item(i);
        NodeList children = parent.getChildNodes();
        deserializer.deserialize(children, cmd.getFilters(), "automation_pipeline_filter", "type", IFilter.class);
        deserializer.deserialize(children, cmd.getParsers(), "automation_pipeline_parser", "type", IParser.class);
        deserializer.deserialize(children, cmd.getTransformers(), "automation_pipeline_transformer", "type", ITransformer.class);
      }

      // Add probe parameters to the command and its components, once they are deserialized.
      addProbeParameters(cmd, fParameters);
    }    
  }
  
  /**
   * Copy the probe parameters into the command and its components.
   * @param command
   */
  private void addProbeParameters(ICommand command, Map<String,String> parameters) throws InvalidComponentParameterException {

    // Add MID parameters to the command
    addProbeParametersToComponent(command, parameters);

    // Filters, parsers and transformers get the same probe values, and each keeps any key it
    // already sets.
    for (IComponent comp : command.getFilters()) {
      addProbeParametersToComponent(comp, parameters);
    }

    for (IComponent comp : command.getParsers()) {
      addProbeParametersToComponent(comp, parameters);
    }

    for (IComponent comp : command.getTransformers()) {
      addProbeParametersToComponent(comp, parameters);
    }
  }
  
  /**
   * Copies the MID probe parameters into the specified component unless the
   * parameter is already defined on that component
   *
   * @param component
   */
  private void addProbeParametersToComponent(IComponent component, Map<String,String> parameters) throws InvalidComponentParameterException {

    // A null map adds nothing and leaves the component untouched.
    if (parameters == null) {
      return;
    }

    Map<String, String> cParameters = component.getParameters();
    // Example: a component holding {host=a} and probe values {host=b, port=22, user=""} ends with
    // {host=a, port=22}. host keeps its own value, and user is skipped as empty.
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      // Process parameter if it has a value and isn't already set on the component
      if ((value != null) && (!value.isEmpty())) {
        if (cParameters.containsKey(key)) {
          debug(String.format("Command parameter \"%s\" already exists, with value: \"%s\"", key, value));
          continue;
        }
        cParameters.put(key, value);
      }
      else {
        debug("Parameter " + key + " has no value.  Ignoring...");
      }    
    }
    // The merged map is handed back through setParameters, whichever map getParameters returned.
    component.setParameters(cParameters);
  }
  
  public List<ICommand> getPipelineCommands() {
    // Returns the field itself, so commands a caller adds here are run by probe.
    return fCommands;
  }

}
