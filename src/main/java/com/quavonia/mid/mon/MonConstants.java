/*
 * Holds string keys shared by the monitoring code: check parameter and credential map keys, the
 * result-parser script include name and its global variable names.
 */
package com.quavonia.mid.mon;

public interface MonConstants {
	public static final String CI_ID = "ci_id";
	public static final String CRED_ID = "cred_id";
	public static final String CRED_ALIAS = "cred_alias";
	public static final String USERNAME = "user_name";
	public static final String PARAMS = "params";
	public static final String CRED_TYPE = "cred_type";
	/**
	 * A CI parameter map containing this key makes the check builder skip that CI.
	 */
	public static final String ABANDON_CHECK = "ABANDON_CHECK";
	public static final String CRED = "cred";
	public static final String TARGET_IP = "target_ip";
	public static final String IDLE_AGENTS_POLICY_ID = "idle_agents";
	public static final String RESULT_PARSER_SCRIPT = "MonitorResultParser";
	public static final String CLIENT_SCRIPT_PARAM = "client";
	public static final String CHECK_RESULT_SCRIPT_PARAM = "checkResult";
	/**
	 * This label carries the check's name in agent responses.
	 */
	public static final String CHECK_FULL_NAME = "check_full_name";
	public static final String DEFAULT_NAMESPACE = "default";
	

}
