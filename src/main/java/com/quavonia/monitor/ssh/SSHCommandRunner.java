/*
 * Polls the ecc_disco_cmd_scan table for uncompleted command lists and runs each command over SSH
 * against the record's IP address. For each command, run and runCommands set shared fields such as
 * the command, host, result and error. runCommand fills them, and generateEvent then reads them
 * through createXML to emit one event per command, so these two calls must stay in that order.
 */
package com.quavonia.monitor.ssh;

import com.glide.communications.SSHClient;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.quavonia.mid.services.Instances;
import com.quavonia.monitor.AMonitor;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs dynamically generated command lists over SSH.
 */
public class SSHCommandRunner extends AMonitor implements IConstants {
	
	private final static Logger fLogger = LoggerFactory.getLogger(SSHCommandRunner.class);
	private final static String SUCCESS 	= "success";
	private final static String COMPLETED 	= "completed";
	private final static String COMMAND 	= "command";
	private final static String SSH 		= "ssh";
	
	private String		fResult;
	private String		fErrorString;
	private String 		fCommand;
	private String		fCommandSysid;
	private SSHClient 	fClient;
	private String 		fHostname;
	/**
	 * Creation time of the last record handled, so each poll picks up only records created after
	 * it.
	 */
	private String		fLastCommandTime;
	
	public SSHCommandRunner(String sysid, Hashtable props, int intervalSeconds) {
		super(sysid, props, intervalSeconds);
	}

    /**
     * Polls the ecc_disco_cmd_scan and pulls the commands and runs them out.
     */
    @Override
    protected void run() {
		IGlideRecord rgr = Instances.get().newGlideRecord("ecc_disco_cmd_scan");
		rgr.addQuery(COMPLETED, "NULL");		
		
		//
		// Only look at commands we haven't seen.
		//
		if(!StringUtil.nil(fLastCommandTime)) {
			// Time values are compared as strings, and the ascending order below makes the last
			// record processed the newest one.
			rgr.addQuery("sys_created_on", ">"+fLastCommandTime);		
		}
		rgr.orderBy("sys_created_on");
		rgr.query();
				
		while(rgr.next()) {
			String commandList = rgr.getValue("command_list");	
			fCommandSysid = rgr.getValue("sys_id");
			fHostname = rgr.getValue("ip_address");
			// Updated before the commands run, so a record whose commands fail is still skipped on
			// the next poll.
			fLastCommandTime = rgr.getValue("sys_created_on");
			runCommands(commandList);
		}
    }
    
    /**
     * Break the concatenated records into individual commands
     * @param commandList The command list to run in separated (by semicolon) form
     */
    private void runCommands(String commandList) {    	
    	// Each piece is run and reported on its own, so one command list yields as many events as
    	// it has semicolon-separated parts.
    	ArrayList al = StringUtil.split(commandList, ";");
    	for(int i=0;i<al.size();i++) {
    		fCommand = (String) al.get(i);
       		runCommand(fCommand);
    		generateEvent();
    	}
    }
    

    /** 
     * Run the command that has been specified over SSH.
     * @param command A single command that needs to be run.
     */
    protected void runCommand(String command) {
    	// A new client is built for every command, and its credentials come from the monitor
    	// parameters, with the user name falling back to root.
    	createClient();
    	fResult = fClient.executeCommand(command);
    	fErrorString = null;
    	// A null result marks failure; fErrorString is reset first so an error never carries over
    	// to the next command.
    	if(fResult == null) {
    		fErrorString = fClient.getErrorStr();   
    		fLogger.error(fClient.getErrorStr());
    	} 
    }

    /**
     * Create the SSH client to run the command.
     */
	private void createClient() {
		fClient = new SSHClient();
    	fClient.setHostName(fHostname);
    	fClient.setUserName(getParameter("user_name", "root"));
    	fClient.setPassword(getParameter("password", ""));		
	}

	/**
	 * Generate an event carrying the XML result of the current command.
	 */
	protected void generateEvent() {
		String xml = createXML();
		generateEvent(getMonitorName(),fCommand+"@"+fHostname, xml);
	}

	/**
	 * Create an XML fragment of the result of the command.  The host name, command sys_id
	 * and completion status are placed in the attributes of the command element.
	 * @return The XML fragment of the results.
	 */
	protected String createXML() {
    	Document d = XMLUtil.newDocument(SSH);
    	Element docElement = d.getDocumentElement();
    	Element e = XMLUtil.createTextElement(docElement, COMMAND, fCommand);
    	e.setAttribute("hostname",fHostname);
    	e.setAttribute("command_sys_id",fCommandSysid);
    	String s = fErrorString;
    	// The completed attribute holds "success" when there is no error text, and the client's
    	// error message otherwise.
    	if(StringUtil.nil(s)) {
    		s = SUCCESS;
    	}
    	e.setAttribute(COMPLETED, s);
    	
    	XMLUtil.createTextElement(docElement, "result", fResult);
		return XMLUtil.toFragmentString(d);
	}	
	
    @Override
	public String getMonitorName() {
		return "SSH Command Runner";
	}
}
