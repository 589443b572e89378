/*
 * Keeps in-memory lookups of TelleTix nodes, components and applications, each in its own
 * HashMap keyed by a string id. The addAll methods replace a map's whole contents instead of
 * merging into it. The single add methods overwrite one entry. Only a full node replacement
 * records a timestamp, and getLastUpdateTime reports it.
 */
package com.quavonia.mid.probe.telletix;

import java.util.HashMap;
import java.util.Map;

public class TelleTixNodeCache
{

	public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    private Map<String, TelleTixNode> nodeMap = new HashMap<String, TelleTixNode>(100);
	private Map<String, TelleTixComponent> componentMap = new HashMap<String, TelleTixComponent>(100);
	private Map<String, TelleTixApplication> appMap = new HashMap<String, TelleTixApplication>(100);
	/**
	 * Epoch milliseconds of the last addAllNodes call. It stays 0 until the first such call, and
	 * component or application updates never change it.
	 */
	private long lastUpdateTime = 0L;
	
	public void addNode(TelleTixNode node)
	{
		nodeMap.put(node.getNodeId(), node);
	}

	public TelleTixNode getNode(String nodeId)
	{
		return nodeMap.get(nodeId);
	}

	public void addAllNodes(Map<String, TelleTixNode> nodes)
	{
		nodeMap.clear();
		nodeMap.putAll(nodes);
		lastUpdateTime = System.currentTimeMillis();
	}
	
	public TelleTixComponent getComponent(String compId)
    {
        return componentMap.get(compId);
    }

    public void addAllComponents(Map<String, TelleTixComponent> components)
    {
        componentMap.clear();
        componentMap.putAll(components);
    }

    public TelleTixComponent addComponent(String nodeId, TelleTixComponent component)
    {
        // Stores the component under the given key and returns the entry previously held under
        // that key, or null if there was none.
        return componentMap.put(nodeId, component);
    }

    public TelleTixApplication getApplication(String appId)
    {
        return appMap.get(appId);
    }

    public void addAllApplications(Map<String, TelleTixApplication> apps)
    {
        appMap.clear();
        appMap.putAll(apps);
    }
    
    public TelleTixApplication addApplication(String nodeId, TelleTixApplication app)
    {
        return appMap.put(nodeId, app);
    }
}
