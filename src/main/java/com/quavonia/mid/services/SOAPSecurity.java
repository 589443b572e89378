/*
 * Caches per-table SOAP ACLs from the primary instance behind a lazily created singleton, which
 * registers itself for server events when it is built. getTableACLs first checks the map. If the
 * primary instance is not in strict-security mode, it uses a default-allow entry; otherwise it
 * asks the instance over SOAP and caches a well-formed answer. An InstanceACLChangeEvent empties
 * the whole map, so later lookups fetch again. Lookup and clearing are synchronized on the same
 * object, so a clear never falls between a fetch and its store.
 */
package com.quavonia.mid.services;

import com.glide.communications.ISOAPACLGetter;
import com.glide.communications.SOAP_TableACLs;
import com.glide.util.InstanceSOAPClient;
import com.glide.util.XMLUtil;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.events.AMIDServerEvent;
import com.quavonia.mid.events.IMIDServerEventListener;
import com.quavonia.mid.events.InstanceACLChangeEvent;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Caches the SOAP ACLs of tables as reported by the primary instance.
 */
public class SOAPSecurity implements IMIDServerEventListener, IMainConstants, IMIDConstants, ISOAPACLGetter {

    /**
     * Shared by get, restart and kill; kill unregisters it from Events before nulling it, so that
     * object stops receiving ACL-change events.
     */
    private static SOAPSecurity INSTANCE;
    
    private static final Logger fLogger = LoggerFactory.getLogger(SOAPSecurity.class);
    
    //table -> acls
    private Map fTableACLs = new HashMap();
    
    private SOAPSecurity() {
        Events.registerListener(this);
    }

    /**
     * When the request fails or the response is malformed, this returns null and caches nothing,
     * so the next call for the same table queries the instance again.
     */
    public synchronized SOAP_TableACLs getTableACLs(String tableName) {
    	// return in-memory cache, if any..
        SOAP_TableACLs result = (SOAP_TableACLs) fTableACLs.get(tableName);
        if (result != null) {
        	return result;
        }
        
        // if strict security is not on, default allow
        if (!Instances.get().getPrimaryInstance().isStrictSecurity()) {
        	result = SOAP_TableACLs.DEFAULT_ALLOW_ACL;
        	// The default-allow entry is cached as well, so if strict security is turned on later
        	// this table stays allowed until an ACL-change event clears the map.
        	fTableACLs.put(tableName, result);
        	return result;
        }
        
        // go ask instance
        fLogger.info("Getting instance ACLs for table: "+tableName);
        InstanceSOAPClient isc = new InstanceSOAPClient( Instances.get().getPrimaryInstance(), 
        		"SOAPAccessChecker.do");
        Map params = new HashMap();
        params.put("table", tableName);
        Document doc = isc.request(params);
        // if server cannot be reached, default deny
        if (isc.isError()) {
        	fLogger.warn("Problem querying instance for SOAP ACLs on table "+tableName);
        	return result;
        }
        // The XPath takes the first table element found under any result element in the response.
        Element elem = (Element)XMLUtil.selectSingleNode(doc.getDocumentElement(), "//result/table");

        // if server's response is garbage, default deny
        if (elem == null) {
        	fLogger.warn("Invalid response when querying instance for SOAP ACLs on table "+tableName);
        	return result;
        }
        
        // server gave good response, save it in memory and return it.
        result = new SOAP_TableACLs(elem);
        fTableACLs.put(tableName, result);
        return result;
    }
    
    private synchronized void handleACLsChange() {
        fTableACLs.clear();
    }
    
    public static void kill() {
        Events.unregisterListener(INSTANCE);
        INSTANCE = null;
    }

    public static synchronized SOAPSecurity restart() {
        if (INSTANCE != null) {
            Events.unregisterListener(INSTANCE);
        }
        INSTANCE = new SOAPSecurity();
        return INSTANCE;
    }
    
    public static synchronized SOAPSecurity get() {
        if (INSTANCE == null) {
            INSTANCE = new SOAPSecurity();
        }
        return INSTANCE;
    }

    @Override
    public void onMIDServerEvent(AMIDServerEvent event) {
        if (event instanceof InstanceACLChangeEvent) {
            handleACLsChange();
        }
    }

}
