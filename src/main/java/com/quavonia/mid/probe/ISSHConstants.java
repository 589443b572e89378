/*
 * Holds the parameter keys, file names and default values used by SSH probe code. Because the
 * interface extends IDiscoveryConstants, any class that implements it can also use the discovery
 * constants by their simple names.
 */
package com.quavonia.mid.probe;

import com.draritra.discovery.IDiscoveryConstants;

public interface ISSHConstants extends IDiscoveryConstants {

    public static final String COMMAND_TIMEOUT_MS = "command_timeout_ms";
    public static final String CHANNEL_TIMEOUT_MS = "channel_timeout_ms";
    public static final String DEBUG_SSH = "debug_ssh";
    public static final String DEBUG_SSH_COUNT = "debug_ssh_count";
    public static final String FROM_FILE = "from_file";
    public static final String INJECT_ERROR = "inject_error";
    public static final String KEYBOARD_INTERACTIVE = "keyboard_interactive";
    
    /**
     * These two are file names rather than parameter keys, unlike most of the strings declared
     * here.
     */
    public static final String LR_SH = "lr.sh";

    public static final String LONG_RUNNING_FILE = "long_running.sh";
    
    public static final String MUST_SUDO = "must_sudo";
    public static final String COMPLETE_MUST_SUDO = "complete_must_sudo";
    public static final String PATH_OVERRIDE = "path_override";
    public static final String PRESERVE_SUDO_ENVIRONMENT = "preserve_sudo_environment";
    public static final String PROBE = "probe";
    public static final String RUN_IN_TERMINAL = "run_in_terminal"; 
    /**
     * This is the boolean default paired with the RUN_IN_TERMINAL key.
     */
    public static final boolean RUN_IN_TERMINAL_DEFAULT = true;
    public static final String SUDO_PROMPT_IO_TO_TERMINAL = "sudo_prompt_io_to_terminal";
    public static final String SSH_LONG_ID = "ssh_long_id";  
    public static final String SOURCE_PORT = "source_port";
    public static final String TARGET = "target";
    public static final String TO_FILE = "to_file";
    public static final String TARGET_PORT = "target_port";
    public static final String USE_SNC_SSH = "use_snc_ssh";
    public static final String PRESERVE_ATTRIBUTES = "preserve_attributes";
    public static final String SKIP_SIMPLE_PARAM_SUB = "skip_simple_parameter_substitution";
    /**
     * This is a dotted MID property name rather than a probe parameter key like its neighbours;
     * the related boolean USE_SNC_BY_DEFAULT below is false.
     */
    public static final String MID_PROPERTY_SSH_USE_SNC = "mid.property.ssh.use_snc";
    public static final String ALLOW_UNSUPPORTED_SHELLS = "allow_unsupported_shells";

    public static final String PRIVILEGED_COMMAND = "privileged_command";
    public static final String PRIVILEGED_COMMAND_AFFINITY = "privileged_command_affinity";
    
    /**
     * The value is in milliseconds, as the name says, so 30000 is 30 seconds.
     */
    public static final int WAIT_MS = 30000;
    /**
     * This is the standard TCP port for SSH.
     */
    public static final int DEFAULT_SSH_PORT = 22;
    public static final boolean USE_SNC_BY_DEFAULT = false;

}
