package com.quavonia.mid.queue_worker;

import com.glide.util.Checksum;
import com.glide.util.ElementIterator;
import com.glide.util.FileUtil;
import com.glide.util.IParameterValidator;
import com.glide.util.InvalidParameterException;
import com.glide.util.ParamString;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.glide.util.XMLParameters;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.script.MIDController;
import com.quavonia.mid.script.MIDScriptIncludes;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

public class FileProbeTemplate extends HashMap implements IECC, IParameterValidator
{
	private static final Logger fLogger = LoggerFactory.getLogger(FileProbeTemplate.class);
	
	private static final String GLOBAL_PROBE_VALIDATOR = "ProbeValidator";
	private static final String CONFIG = "config";
	private static final String PROBE_VALIDATOR = "probe_validator"; // parameter in XML template to identify validator class
	private static final long serialVersionUID = 1L;

	private String FILE_SEPARATOR = System.getProperty("file.separator");

	private AWorker fWorker;
	private static FileProbeTemplate fSelf = new FileProbeTemplate();
	
	private static final String WORK = "work";
	
	private HashMap fIgnoredParameters = new HashMap();
	private HashMap fChecksums = new HashMap();
	
	private String fValidator;
	private HashMap fWorkerParameters;
	
	/**
	 * Constructor.
	 * Private as this is a singleton.
	 */
	private FileProbeTemplate() {}

	/**
	 * Gets instance of this singleton.
	 * 
	 * @return FileProbeTemplate
	 */
	public static FileProbeTemplate getInstance()
	{
		return fSelf;
	}

	/**
	 * Primary entry point method for this class. If the file probe template
	 * executes successfully, the parameters of the supplied worker parameter
	 * will be overridden by the file probe template parameters.
	 * 
	 * @param worker AWorker
	 */
	public synchronized void process(AWorker worker)
	{
		fWorker = worker;
		
		String templatePath = Config.get().getProperty(MIDConfigParameter.FILE_PROBE_TEMPLATE_DIR);
		if (StringUtil.nil(templatePath))
			return;
		
		if (! templatePath.endsWith(FILE_SEPARATOR))
			templatePath = templatePath + FILE_SEPARATOR;
		
		if (Config.get().getBooleanProperty(MIDConfigParameter.FILE_PROBE_TEMPLATE_DEBUG))
			logProbe(templatePath, "input");
		
		if (Config.get().getBooleanProperty(MIDConfigParameter.FILE_PROBE_TEMPLATE_CAPTURE))
		{
			fLogger.debug("File based probe template capture mode ON (" + templatePath + ")");
			capture(templatePath, true);
		}
		
		load(templatePath);
	
		if (! validate(templatePath))
			return;
		
		if (Config.get().getBooleanProperty(MIDConfigParameter.FILE_PROBE_TEMPLATE_DEBUG))
			logProbe(templatePath, "output");
	}

	/**
	 * Determines and sets the validator class name.
	 * 
	 * @param globalProbeValidator String
	 */
	private void setValidatorClassName(String globalProbeValidator)
	{	
		// if the master template includes a parameter probe_validator, use this
		// to identify the validator script include instead of the topic
		if (! StringUtil.nil(globalProbeValidator))
			fValidator = globalProbeValidator;
		else
			fValidator = fWorker.getParameter("topic") + "Validator";
	}
	
	/**
	 * Validates the worker parameters.
	 * 
	 * @param templatePath String
	 * @return boolean
	 */
	private boolean validate(String templatePath)
	{
		String hash = getHash(new XMLParameters(fWorker.getParameters()));
		XMLParameters fileParams = (XMLParameters) get(hash);
		if (fileParams == null)
		{
			fWorker.setErrorMessage("Probe not executed. file probe template not found: " + hash);
			return false;
		}
		else
			fLogger.debug("Using file probe template: " + hash);
		
		setValidatorClassName(fileParams.getParameters().get(PROBE_VALIDATOR));
		return overrideProbeParameters(fileParams);
	}
	
	/**
	 * Overrides the running worker parameters with the file parameters.
	 * If any parameter is invalid, an error is set.
	 * 
	 * @param fileParams XMLParameters
	 * @return boolean
	 */
	private boolean overrideProbeParameters(XMLParameters fileParams)
	{
		boolean valid = true;
		String error = "";
		
		fWorkerParameters = new HashMap(fWorker.getParameters());
		rememberIgnoredParameters();
		
		fWorker.getParameters().clear();
		
		Iterator keys = fileParams.getParameters().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String value = fileParams.get(key);
			
			try
			{
				value = substituteParameters(fileParams, fWorkerParameters, key, value);
			}
			catch (InvalidParameterException e)
			{
				valid = false;
				error += e.toString();
			}
			
			fWorker.setParameter(key, value);
		}
		
		putBackIgnoredParameters();
		
		if (! valid)
			fWorker.setErrorMessage("Invalid parameters: " + error);

		return valid;
	}
	
	/**
	 * Ignored parameters are held temporarily and
	 * then added back once the probe processing has finished.
	 */
	private void rememberIgnoredParameters()
	{
		fIgnoredParameters.clear();
		Iterator keys = fWorker.getParameters().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String value = fWorker.getParameter(key);
			if (StringUtil.nil(value))
				continue;
			
			boolean ignoreParameter = ignoreParameter(key, value);
			if (ignoreParameter)
				fIgnoredParameters.put(key, value);
		}
	}
	
	/**
	 * Ignored parameters are replaced back onto the running worker parameters.
	 */
	private void putBackIgnoredParameters()
	{
		Iterator keys = fIgnoredParameters.keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String value = (String) fIgnoredParameters.get(key);
			fWorker.setParameter(key, value);
		}
	}
	
	/**
	 * Performs the actual parameter substitution.
	 * 
	 * @param fileParams XMLParameters
	 * @param wParams HashMap
	 * @param key String
	 * @param value String
	 * @return String
	 * @throws InvalidParameterException
	 */
	private String substituteParameters(XMLParameters fileParams, HashMap wParams, String key, String value) throws InvalidParameterException
	{
		if (StringUtil.nil(value))
			return value;
				
		if (value.indexOf("${") < 0)
			return value;
			
		ParamString paramString = new ParamString(value);
		paramString.registerParameterValidator(this);
		paramString.addParameters(wParams);
		paramString.addParameters(fileParams.getParameters());
		
		return paramString.resolveValidated();
	}
	
	/**
	 * Logs the current parameters to the specified directory.
	 * 
	 * @param templatePath String
	 * @param subPath String
	 */
	private void logProbe(String templatePath, String subPath)
	{
		capture(templatePath + subPath + FILE_SEPARATOR, false);
	}
			
	/**
	 * Writes the current parameters to a unique file in the specified directory
	 * 
	 * @param templatePath String
	 * @param ignoreSystemParameters boolean
	 */
	private void capture(String templatePath, boolean ignoreSystemParameters)
	{
		if (StringUtil.nil(templatePath))
			return;

		XMLParameters xmlParams = serializeToXMLParameters(ignoreSystemParameters);

		String fileName = getHash(xmlParams) + ".xml";
		fLogger.debug("Writing out probe: "  + templatePath + fileName);
		
		String xmlStr = XMLUtil.toIndentedString(xmlParams.getDocument());
		try
		{
			File dir = new File(templatePath);
			if (! dir.exists()) dir.mkdirs(); // the debug output directory may not exist for input
			FileUtil.writeCharacterFile(templatePath + fileName, xmlStr);
		}
		catch (IOException e)
		{
			fLogger.error(e);
		}
	}
	
	/**
	 * Creates XMLParameters object from the current parameters.
	 * 
	 * @param ignoreSystemParameters boolean
	 * @return XMLParameters
	 */
	private XMLParameters serializeToXMLParameters(boolean ignoreSystemParameters)
	{
		XMLParameters parameters = new XMLParameters();
		Element parent = parameters.createElement("parameters");
		
		Iterator keys = fWorker.getParameters().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			String value = fWorker.getParameter(key);
			if (StringUtil.nil(value))
				continue;
	
			// don't include system specific parameters in order to reuse templates
			// across systems.
			if (ignoreParameter(key, value) && ignoreSystemParameters)
				continue;
			
			if (WORK.equals(key))
			{
				serializeWorkElement(parameters, parent, value);
				continue;
			}
		
			Element el = parameters.createElement("parameter");
			el.setAttribute("name", key);
			el.setAttribute("value", value);
		}

		return parameters;
	}
		
	/**
	 * Serializes the work element to the XMLParameters object.
	 * 
	 * @param parameters XMLParameters
	 * @param parent Element
	 * @param value String
	 */
	private void serializeWorkElement(XMLParameters parameters, Element parent, String value)
	{
		XMLDocument doc = new XMLDocument();
		doc.parse(value);
		
		Element workEl = parameters.createElement("parameter");
		workEl.setAttribute("name", WORK);
		
		ElementIterator elementIterator = 
			new ElementIterator(doc.getDocumentElement());
		parameters.importElementToParent(elementIterator.next(), workEl);
		
		parameters.setCurrent(parent);
	}
	
	/**
	 * Determines if a given parameter should be ignored
	 * 
	 * @param key String
	 * @param value String
	 * @return boolean
	 */
	private boolean ignoreParameter(String key, String value)
	{
		boolean ignore = false;
		
		if ("ecc_queue".equals(key))
			ignore = true;
			
		if ("sys_id".equals(key))
			ignore = true;
		
		if ("state".equals(key))
			ignore = true;

		if ("queue".equals(key))
			ignore = true;
		
		if ("priority".equals(key))
			ignore = true;
		
		if ("agent".equals(key))
			ignore = true;
		
		if ("sequence".equals(key))
			ignore = true;
		
		if ("agent_correlator".equals(key))
			ignore = true;
				
		if ("processed".equals(key))
			ignore = true;
		
		return ignore;
	}
	
	/**
	 * Loads any file probe templates found in the specified directory.
	 * 
	 * @param templatePath String
	 */
	private void load(String templatePath)
	{
		fLogger.debug("Loading file probe templates from " + templatePath);

		try
		{
			List files = FileUtil.getFilesSortedByDateAsc(new File(templatePath));
			for (int i = 0; i < files.size(); i++)
			{
				File file = (File) files.get(i);
				if (file.isDirectory() || file.isHidden())
					continue;
				
				if (! (file.getParent() + FILE_SEPARATOR).equals(templatePath))
					continue;
				
				load(file);
			}
		}
		catch (Exception e)
		{
			fLogger.error(e);
		}
	}
	
	/**
	 * Loads the specified file to the internal file probe template store.
	 * 
	 * @param file File
	 * @throws IOException 
	 */
	private void load(File file) throws IOException
	{
		String xml = FileUtil.readCharacterFile(file);
		
		Checksum checksum = new Checksum(xml);
		String sum = checksum.get();
		
		String fsum = (String)fChecksums.get(file.getName());
		if (fsum != null && sum.equals(fsum)) return;
		
		if (fsum != null) fLogger.debug("Reloading file probe template: " + file.getName());
		else fLogger.debug("Loading file probe template: " + file.getName());
		fChecksums.put(file.getName(), sum);
		
		XMLParameters xmlParams = new XMLParameters(xml);
		fLogger.debug("hashing: " + getHash(xmlParams));
		
		put(getHash(xmlParams), xmlParams);
	}

	/**
	 * Hashes the probe based on certain parameters.
	 * This hash is used to look up the overriding parameters. The hash is 
	 * topic + '.' + name + '.' + source.
	 * 
	 * @param xmlParams XMLParameters
	 * @return String
	 */
	private String getHash(XMLParameters xmlParams)
	{
		String topic = xmlParams.get("topic");
		String name = xmlParams.get("name");
		String source = xmlParams.get("source");
		
		// the basis of the hash is the topic
		String hash = topic;

		// if the name exists, add that to the hash
		if (! StringUtil.nil(name))
			hash += "." + StringUtil.replaceAllNonAlphaNumeric(name, "_");
		
		// if the source exists, add that to the hash
		if (! StringUtil.nil(source))
			hash += "." + source;
	
		return hash;	
	}

	/**
	 * Executes the generic probe validator and then the topic validator.
	 * Both must be true for the overall validation to be successful
	 * 
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	@Override
	public boolean validateParameter(String name, String value)
	{
		boolean validated = validateParameter(GLOBAL_PROBE_VALIDATOR, name, value);
		if (! validated)
			return false;
		
		return validateParameter(fValidator, name, value);
	}
	
	/**
	 * Executes the specified validator.
	 * 
	 * @param validator String
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	private boolean validateParameter(String validator, String name, String value)
	{
		fLogger.debug("Executing validator: " + validator + " on parameter '" + name + "'");
		
		MIDScriptIncludes scriptIncludes = new MIDScriptIncludes();
		if (! scriptIncludes.isScriptInclude(validator))
		{
			fWorker.setErrorMessage("Validator class '" + validator + " not found, probe parameters not validated");
			fLogger.debug("  validator failed");
			return false;
		}
		
		boolean ret = false;
		
		MIDController controller = new MIDController();
		controller.setGlobal("parameters", fWorkerParameters);
		controller.setGlobal(CONFIG, Config.get());
		Scriptable global = controller.getRhinoScope();
		
		try
		{
			Scriptable sobj = Context.getCurrentContext().newObject(global, validator, null);
			Object result = ScriptableObject.callMethod(sobj, "validateParameter", new String[] { name, value });
			ret = ((Boolean) result).booleanValue();
		}
		catch (Exception e)
		{
			fWorker.setErrorMessage(e.toString());
			return false;
		}	
		
		fLogger.debug("  validator result = " + ret);
		return ret;
	}
}
