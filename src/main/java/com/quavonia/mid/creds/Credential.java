/*
 * A credential the MID server holds for a target (user name, password, key...), as the shared
 * automation credential keeps them in its attribute map.
 */
package com.quavonia.mid.creds;

import java.util.Map;

public class Credential extends com.draritra.automation_common.integration.creds.Credential {
	public Credential(Map<String, String> data) {
		super(data);
	}
}
