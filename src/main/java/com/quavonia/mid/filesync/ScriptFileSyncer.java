/*
 * Mirrors the script files kept on the instance (ecc_agent_script_file) into the scripts
 * directory.
 */
package com.quavonia.mid.filesync;

public class ScriptFileSyncer extends AFileSyncer {

	public ScriptFileSyncer() {
		super("ecc_agent_script_file", "scripts", ESyncerMode.RECONCILING);
	}
}
