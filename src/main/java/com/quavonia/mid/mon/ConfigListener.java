package com.quavonia.mid.mon;

import com.glide.collections.StringMap;
import com.quavonia.mid.mon.model.ClientRegistry;
import com.quavonia.mid.mon.model.ClientState;
import com.quavonia.mid.mon.model.PropertiesConfig;
import com.quavonia.mid.services.Config;

import java.util.Hashtable;
import java.util.List;

/**
 * Listens to a change in the configuration properties and updates the local cache of properties
 * to compare with the latest properties the agent have.
 */
class ConfigListener implements Config.ConfigEventListener {
	
	public static final String AGENT_NOW_PROPERTY_PREFIX = "sn_agent.agent";

	@Override
	public void onConfigChange(List<String> modifiedParameters) {
		PropertiesConfig config = populateProperties(true);
		if(!config.isEmpty()) {
			for (ClientState client : ClientRegistry.getInstance().getAllClients()) {
				client.send(config);
			}
		}
	}
	
	@Override
	public void onConfigRestart(Config newConfig){
	}

	@Override
	public void onConfigShutdown() {		
	}

	/**
	 * Traverse the Agent properties and save the changes in the properties registry.
	 * If "compareToProp" value is "true", compare to properties in the registry and return only the properties that were changed/added.
	 * If "compareToProp" value is "false", return all the properties with the specified prefix. 
	 * @param compareToProp whether to return only changed or added properties
	 * @return Config object containing agent properties
	 */
	public static PropertiesConfig populateProperties(boolean compareToProp) {
		Hashtable allProperties = Config.get().getProperties(); 		
		StringMap agentProperties = ClientRegistry.getInstance().getAgentProperties();
		
		PropertiesConfig config = new PropertiesConfig();
		for(Object key : allProperties.keySet()) {
			String property = (String) key;
			if(property.startsWith(AGENT_NOW_PROPERTY_PREFIX) && 
					(!compareToProp || (!agentProperties.containsKey(property) || !agentProperties.get(property).equals(allProperties.get(key))))) {
				String propertyValue = (String) allProperties.get(key); 
				config.addAgentProperty(property, propertyValue);
				agentProperties.put(property, propertyValue);
			}			
		}
		return config;
	}

}
