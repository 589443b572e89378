/*
 * Shared string constants for the installer UI: page keys, resource file names, default service
 * names, window and page titles, status and validation messages, field labels and button captions.
 * The class holds no state or behaviour. Other classes read these fields directly or through
 * static imports, as MIDNamesPage does.
 */
package com.quavonia.mid.installer;

public class MIDInstallUIConstants {
	/**
	 * Keys naming the four installer pages; each value must be distinct for the pages to be told
	 * apart.
	 */
	public static final String CONNECTIVITY_PAGE_KEY = "1";
	public static final String MID_NAMES_PAGE_KEY = "2";
	public static final String SUMMARY_PAGE_KEY = "3";
	public static final String START_MID_PAGE_KEY = "4";
	
	/**
	 * Subdirectory of the working directory that holds installer resources; OutputHandler reads
	 * log.properties from it and PropertiesHandler reads mid_installer.properties from it.
	 */
	public static final String MID_INSTALLER_DIR = "midinstaller";
 	public static final String MID_INSTALLER_IMG = "serviceNowLogo.png";
	public static final String MID_INSTALLER_ICON = "taskbar-icon.png";
	public static final String HELP_IMG = "help.png";
	public static final String CHECKEDBOX_IMG = "checkedbox.png";
	public static final String EMPTYBOX_IMG = "emptybox.png";
	/**
	 * Default service wrapper name and display name. MIDNamesPage also checks them as prefixes to
	 * decide whether to keep deriving the wrapper names from the MID name.
	 */
	public static final String SNC_MID = "snc_mid";
	public static final String WRAPPER_NAME = "ServiceNow MID Server";

	
	public static final String	FRAME_TITLE	= "ServiceNow MID Server Installer";
	public static final String	CONNECTIVITY_PAGE_TITLE	= "Configure Instance Connectivity";
	public static final String	NAME_PAGE_TITLE	= "Configure MID Name Parameters";
	public static final String	SUMMARY_PAGE_TITLE	= "Configuration Summary";
	
	/**
	 * User-facing status and validation messages; the two error prefixes end in a space so a file
	 * name or URI can be appended directly.
	 */
	public static final String	TEST_CONNECTION_AGAIN_MSG	= "Test your connection again to advance";
	public static final String	MANDATORY_URL_MSG	= "The URL field is mandatory.";
	public static final String	MANDATORY_USERNAME_MSG	= "The username field is mandatory.";
	public static final String	MANDATORY_PASSWORD_MSG	= "The password field is mandatory.";
	public static final String	MANDATORY_PROXY_HOST_MSG	= "The proxy host field is mandatory.";
	public static final String	MANDATORY_PROXY_PORT_MSG	= "The proxy port field is mandatory.";
	public static final String	PROXY_PORT_NUM_MSG	= "The proxy port must only contain numbers.";
	public static final String	SUCCESFUL_CONNECTION_MSG	= "Connection tested successfully. Press \"Next\" to continue.";
	public static final String	FAILED_CONNECTION_MSG	= "Connection failure. Error occurred during test connection.";
	public static final String	NO_WRAPPER_MESSAGE	= "Wrapper settings have been disabled as they are not being used for this OS.";
	public static final String	SAVE_CONFIG_MSG	= "Save the configuration by clicking \"Next\".";
	public static final String	ERROR_OPENING_MSG	= "Error opening ";
	public static final String	ERROR_OPEN_URI_MSG	= "Error trying to open uri: ";
	public static final String	MID_SERVER_START_MSG	= "MID Server started";
	public static final String	MID_UNABLE_START_MSG	= "Unable to run the MID Server. Check the logs in the logs folder.";
	public static final String	TESTING_CONNECTION	= "Testing connection";

	
	/**
	 * Labels for the instance connection and proxy inputs.
	 */
	public static final String	SN_INSTANCE_URL	= "ServiceNow instance URL";
	public static final String	SN_MID_USERNAME	= "ServiceNow MID Server username";
	public static final String	SN_MID_PASSWORD	= "ServiceNow MID Server password";
	public static final String	USE_PROXY	= "Use proxy";
	public static final String	PROXY_HOST	= "Proxy host";
	public static final String	PROXY_PORT	= "Proxy port";
	public static final String	PROXY_USERNAME	= "Proxy username";
	public static final String	PROXY_PASSWORD	= "Proxy password";
	
	public static final String	QUIT_MSG	= "Quit the Installer?";
	/**
	 * MID_NAME and the two wrapper labels below also serve MIDNamesPage as accessibility names for
	 * its three text fields.
	 */
	public static final String	MID_NAME	= "MID Server name";
	public static final String	MID_WRAPPER_NAME	= "MID service wrapper name";
	public static final String	MID_WRAPPER_DISPLAY_NAME	= "MID service wrapper display name";
	public static final String	TEST_CONNECTION_BUTTON_TEXT	= "Test your connection";
	public static final String	PREV_TEXT	= "Prev";
	public static final String	NEXT_TEXT	= "Next";
	public static final String	LOG_TEXT	= "View Installer Logs";
	public static final String	EXIT_TEXT	= "Exit";
	public static final String	START_MID_BUTTON_TEXT	= "Start MID Server";
	public static final String	MID_LIST_BUTTON_TEXT	= "MID Servers List Page";
		
	public static final String HELP_LINK = "http://docs.servicenow.com/?context=CSHelp:MID-Server-Installer";
	public static final String MID_LIST_URI_EXTENSION = "ecc_agent_list.do";
}
