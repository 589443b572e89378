/*
 * Writes and clears named rows in sys_status. setGlideStatus HTML-escapes the value and also
 * stores it as a GlideProperties entry under the same name. It then deletes every existing row
 * with that name and inserts one new row. Any exception is logged and not rethrown.
 */
package com.glide.sys.ldap;

import com.glide.util.GlideProperties;
import com.glide.util.IConstants;
import com.glide.util.IGlideRecord;
import com.glide.util.ILDAPConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

public class LDAPUtil extends CommonLDAPUtil 
	implements ILDAPConstants, IConstants
{
	private static final String SYS_STATUS = "sys_status";
	public static final String ERROR = "error";
	public static final String WARNING = "warning";
	public static final String INFO = "info";

	private static final Logger fLogger = LoggerFactory.getLogger(LDAPUtil.class);

    
    /**
     * Set a glide status message in the sys_status table with the given name, value, and type,
     * replacing any existing records with that name
	 * 
     * @param name The name for the message
     * @param value The message to be stored
     * @param type the type of the message
     *
     * @return true if existing status records with the given name were replaced
     */
    public static boolean setGlideStatus(String name, String value, String type) 
    {
		// Stays false on a first write or when an exception occurs early, because it is set only
		// when an old row is deleted.
		boolean valueSet = false;

		try {
			value = StringUtil.escapeHTML(value);
			IGlideRecord gr = getStatus(name, value);
			while (gr.next()) {
				gr.delete();
				valueSet = true;
			}
			// The queried record is reset and reused for the insert, so exactly one row remains
			// under this name after deletion.
			gr.initialize();
			gr.setValue("name", name);
			gr.setValue("value",value);
			gr.setValue("type",type);
			gr.insert();
		} 
		catch(Exception e) {
			fLogger.error(e);
		}
		return valueSet;
	}


    /**
     * Delete a glide status record in the sys_status table with the given name
     * 
     * @param name The name of the record to delete
     */
    public static void deleteGlideStatus(String name) 
    {
		IGlideRecord gr = Instances.get().newGlideRecord(SYS_STATUS);
		gr.addQuery("name",name);
		gr.query();
		// Removes every row with the name; when no row matches, nothing happens.
		while (gr.next()) {
			gr.delete();
		}
	}

	
	private static IGlideRecord getStatus(String name, String value) {
		// A side effect of the lookup: the escaped value is also set as a property under the
		// status name before the query runs.
		GlideProperties.set(name, value);
		IGlideRecord gr = Instances.get().newGlideRecord(SYS_STATUS);
		gr.addQuery("name", name);
		gr.query();
		return gr;
	}

}
