/*
 * Sends every XML file in one fixed directory as the payload of a new ECC message, tagged with an
 * agent name, the file name and this host's IP address. It uses the parent's no-argument
 * constructor, so no monitor caches, event listener, resend timing or attempt counts apply. Each
 * sendFiles call walks the directory once, in the order getFilesSorted gives. A sent file is
 * deleted, while a failed one stays on disk and is picked up again on the next call.
 */
package com.quavonia.monitor;

import com.glide.util.StringUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ECCSenderDirectCache extends ECCSenderCache implements IECC, IMIDConstants
{
	private static final Logger fLogger = LoggerFactory.getLogger(ECCSenderDirectCache.class);

	private static final String LOCALHOST_IP = "127.0.0.1";
	
	protected String fAgent;
	protected String fDirectory;
	
	protected String fMyIPAddress;
//**********************************************************************************************************************
	public ECCSenderDirectCache(String agent, String directory)
	{
		// An empty agent falls back to the directory path as the agent name.
		fAgent = StringUtil.notNil(agent) ? agent : directory;
		fDirectory = directory;
		getMyIP();
		// Set here because the parent's no-argument constructor leaves it false.
		fReady = true;
	}
//**********************************************************************************************************************
	public void cleanJunkFromCache()
	{
		// nothing to clean here
	}
//**********************************************************************************************************************
	public void sendFiles()
	{
		List files = getFiles();
		Iterator it = files.iterator();
		while (it.hasNext())
			sendFile((ECCSenderQueueFile) it.next());
	}
//**********************************************************************************************************************
	public void registerAsMessageListener()
	{
		// do nothing
	}
//**********************************************************************************************************************
	protected List getFiles()
	{
		// Keeps only files that isXMLFile accepts; queue-file naming is not required in this
		// directory.
		List files = getFilesSorted(new File(fDirectory));
		List result = new ArrayList();
		Iterator it = files.iterator();
		while (it.hasNext())
		{
			ECCSenderQueueFile sqf = new ECCSenderQueueFile((File) it.next());
			if (sqf.isXMLFile())
				result.add(sqf);
		}
		return result;
	}
//**********************************************************************************************************************
	protected boolean sendFile(ECCSenderQueueFile sqf)
	{
		// Memory deferrals and read failures return false without marking the file, so it is
		// simply tried again on the next call.
		if (sqf.isXMLFile() == false)
			return false;
			
		String payload = readFile(sqf);
		if (payload == null)
			return false;
		
		fLogger.info("Sending " + sqf.getFile().getName());
		if (sendMessage(payload, sqf) == false)
			return false;
		
		markResponseDelivered(sqf);
		deleteFile(sqf);
		return true;
	}
//**********************************************************************************************************************
	protected boolean sendMessage(String contents, ECCSenderQueueFile sqf)
	{
		// The whole file text becomes the payload. The record's name is the file name and its
		// source is the address found by getMyIP.
		ECCMessage msg = new ECCMessage(Instances.get().getFactory());
		msg.setAgent(fAgent);
		msg.setName(sqf.getFile().getName());
		msg.setSource(fMyIPAddress);
		msg.setPayload(contents);
		
		return sendMessage(msg, sqf);
	}
//**********************************************************************************************************************
	private void getMyIP()
	{
		try
		{
			fMyIPAddress = InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException e)
		{
			fLogger.error("Could not get my own IP, how pathetic is that?", e);
			fMyIPAddress = LOCALHOST_IP;
		}
	}
}
