/*
 * The MID config.xml parameters known to the agent, each with the key it is stored under. Keys that
 * the installer, messages or older property names show are kept as written there (url, name,
 * mid_sys_id, mid.instance.*, mid.proxy.*, mid.disable_amb, ...); the others follow one rule: "mid."
 * plus the constant's name in lower case, with its area word (ssh, cim, snmp, powershell, ...) set
 * off by a dot. Hidden parameters are masked when shown or sent; read-only ones cannot be changed by
 * a config update from the instance.
 */
package com.draritra.commons;

public enum MIDConfigParameter {
    URL("url", "Instance URL", false, true),
    MID_NAME("name", "MID Server name", false, true),
    MID_SYS_ID("mid_sys_id", "MID Server sys_id", false, true),
    MID_INSTANCE_USERNAME("mid.instance.username", "Instance user name", false, true),
    MID_INSTANCE_PASSWORD("mid.instance.password", "Instance password", true, true),
    MID_INSTANCE_USE_PROXY("mid.instance.use_proxy"),
    INSTANCE_DATE_FORMAT("mid.instance.date_format"),
    MID_PROXY_USE_PROXY("mid.proxy.use_proxy"),
    MID_PROXY_HOST("mid.proxy.host"),
    MID_PROXY_PORT("mid.proxy.port"),
    MID_PROXY_USERNAME("mid.proxy.username"),
    MID_PROXY_PASSWORD("mid.proxy.password", null, true, false),
    MID_SECURE_ENCRYPTER("mid.secure.encrypter", null, false, true),
    MID_SECURE_CONFIG_PARAMETER_PROVIDER("mid.secure.config_parameter_provider", null, false, true),
    MID_DISABLE_AMB_CLIENT("mid.disable_amb"),
    MID_DISABLE_WINDOWS_DPAPI("mid.disable_windows_dpapi"),
    MID_CONNECTION_CACHE("mid.connection_cache"),
    MID_JMX_ENABLED("mid.jmx_enabled"),
    MID_METRICS_INTERVAL("mid.metrics_interval"),
    MID_POLL_TIME("mid.poll_time"),
    MID_STANDARD_POLL_TIME("mid.standard_poll_time"),
    MID_INTERACTIVE_POLL_TIME("mid.interactive_poll_time"),
    MID_SHOW_QUERIES("mid.show_queries"),
    MID_UPGRADE_RUN_PRECHECK("mid.upgrade.run_precheck"),
    MID_UPGRADE_USE_PROXY("mid.upgrade.use_proxy"),
    MID_ADME_MAX_RESULT_SIZE("max.adme_result_payload_size"),
    GLIDE_MID_AUTOUPGRADE_PROXY_HOST("glide.mid.autoupgrade.proxy_host"),
    GLIDE_MID_AUTOUPGRADE_PROXY_PORT("glide.mid.autoupgrade.proxy_port"),
    GLIDE_MID_AUTOUPGRADE_PROXY_USER("glide.mid.autoupgrade.proxy_user"),
    GLIDE_MID_AUTOUPGRADE_PROXY_PASSWORD("glide.mid.autoupgrade.proxy_password", null, true, false),
    GLIDE_MID_FAST_RESPONSES("glide.mid.fast_responses"),
    GLIDE_MID_MAX_SENDER_QUEUE_SIZE("glide.mid.max_sender_queue_size"),
    DEBUG("mid.debug"),
    DEBUG_LEVEL("mid.debug_level"),
    DEBUG_LOGGING("mid.debug_logging"),
    DEBUG_SESSION_CACHE("mid.debug_session_cache"),
    DISABLE_MONITORS("mid.disable_monitors"),
    DISABLE_REMOTE_LOGGING("mid.disable_remote_logging"),
    DISABLE_STATUS("mid.disable_status"),
    REFRESH_RATE("mid.refresh_rate"),
    ECCQ_MONITOR_WINDOW("mid.eccq.monitor_window"),
    MAX_ECCQ_PAYLOAD_SIZE("mid.eccq.max_payload_size"),
    MAX_DISCOVERY_PAYLOAD_SIZE("mid.discovery.max_payload_size"),
    MAX_PATTERN_PAYLOAD_SIZE("mid.pattern.max_payload_size"),
    MAX_CI_COUNT_PER_PAGE("mid.max_ci_count_per_page"),
    PAYLOAD_BREAKING_CHUNKS("mid.payload_breaking_chunks"),
    USE_JAVASCRIPT_SPLIT("mid.use_javascript_split"),
    KEEP_HOST_SYS_ID("mid.keep_host_sys_id"),
    MAX_THREADS("mid.max_threads"),
    MAX_EXPEDITED_THREADS("mid.max_expedited_threads"),
    MAX_INTERACTIVE_THREADS("mid.max_interactive_threads"),
    MAX_MESSAGES("mid.max_messages"),
    MAX_EXPEDITED_MESSAGES("mid.max_expedited_messages"),
    MAX_INTERACTIVE_MESSAGES("mid.max_interactive_messages"),
    PRIORITY_DEFAULT_BATCH_SIZE("mid.priority.default_batch_size"),
    PRIORITY_EXPEDITED_BATCH_SIZE("mid.priority.expedited_batch_size"),
    PRIORITY_INTERACTIVE_BATCH_SIZE("mid.priority.interactive_batch_size"),
    ENABLE_IDLE_CONNECTION_MONITOR("mid.enable_idle_connection_monitor"),
    IDLE_CONNECTION_CHECK_INTERVAL_SECS("mid.idle_connection.check_interval_secs"),
    IDLE_CONNECTION_MONITOR_DEBUG("mid.idle_connection.monitor_debug"),
    IDLE_CONNECTION_THRESHOLD_MS("mid.idle_connection.threshold_ms"),
    EVENT_USE_BULK("mid.event.use_bulk"),
    EXTENSION_MAX_THREADS("mid.extension.max_threads"),
    EXTENSION_MAX_QUEUE_SIZE("mid.extension.max_queue_size"),
    FILE_PROBE_TEMPLATE_DIR("mid.file_probe_template.dir"),
    FILE_PROBE_TEMPLATE_DEBUG("mid.file_probe_template.debug"),
    FILE_PROBE_TEMPLATE_CAPTURE("mid.file_probe_template.capture"),
    FILE_SCRIPT_INCLUDE_DIR("mid.file_script_include.dir"),
    FILE_SCRIPT_INCLUDE_CAPTURE("mid.file_script_include.capture"),
    DISTRIBUTED_CLUSTER_DEFAULT_TIMEOUT("mid.distributed_cluster.default_timeout"),
    DISTRIBUTED_CLUSTER_LOG_LEVEL("mid.distributed_cluster.log_level"),
    DISTRIBUTED_CLUSTER_MAX_STRIPED_THREADPOLL_THREADS("mid.distributed_cluster.max_striped_threadpoll_threads"),
    PATTERN_LIBRARY_REMOTE_RETRIES("mid.pattern_library.remote_retries"),
    PROCESS_FLOW_OUTBOUND_USAGE_METRICS_MAX_EVENTS_PER_PLAN("mid.process_flow.outbound_usage_metrics_max_events_per_plan"),
    CLOUD_REQUEST_AWS_TEMP_CREDENTIALS_VALIDITY_TIME("mid.cloud.request_aws_temp_credentials_validity_time"),
    SFTP_LS_MAX_RESULT("mid.sftp.ls_max_result"),
    CIM_VERSION("mid.cim.version"),
    CIM_DEBUG("mid.cim.debug"),
    CIM_BATCH_SIZE("mid.cim.batch_size"),
    CIM_REQUEST_INTERVAL("mid.cim.request_interval"),
    CIM_HOST_CONNECTION_LIMIT("mid.cim.host_connection_limit"),
    SNMP_AUTO_PUBLIC("mid.snmp.auto_public"),
    SNMP_REQUEST_TIMEOUT("mid.snmp.request.timeout"),
    SNMP_SESSION_TIMEOUT("mid.snmp.session_timeout"),
    USE_SNMP4J("mid.snmp.use_snmp4j"),
    USE_SNMP_V1_V2C("mid.snmp.use_snmp_v1_v2c"),
    USE_SNMP_V3("mid.snmp.use_snmp_v3"),
    USE_SNC("mid.ssh.use_snc"),
    SSH_ALTERNATE_RM("mid.ssh.alternate_rm"),
    SSH_CONNECTIONS_PER_HOST("mid.ssh.connections_per_host"),
    SSH_DEBUG_LOGGING("mid.ssh.debug_logging"),
    SSH_DISABLE_PRIVILEGE_CHECK("mid.ssh.disable_privilege_check"),
    SSH_DISCARD_LRC_ERROR("mid.ssh.discard_lrc_error"),
    SSH_INITIAL_DELAY_MS("mid.ssh.initial_delay_ms"),
    SSH_LOCAL("mid.ssh.local"),
    SSH_MAX_COMMAND_BYTE_SIZE("mid.ssh.max_command_byte_size"),
    SSH_MAX_RETRIES("mid.ssh.max_retries"),
    SSH_PATH_OVERRIDE("mid.ssh.path_override"),
    SSH_POOL_THREAD_RATIO("mid.ssh.pool_thread_ratio"),
    SSH_SET_PATH("mid.ssh.set_path"),
    SSH_SHELLS_SUPPORTED("mid.ssh.shells_supported"),
    SSH_SOCKET_TIMEOUT("mid.ssh.socket_timeout"),
    SSH_SUDO_PRESERVE_ENVIRONMENT("mid.ssh.sudo_preserve_environment"),
    SSH_SUPPRESS_HISTORY("mid.ssh.suppress_history"),
    SSH_TERMINAL_HEIGHT("mid.ssh.terminal_height"),
    SSH_TERMINAL_WIDTH("mid.ssh.terminal_width"),
    SSH_USE_KEYBOARD_INTERACTIVE("mid.ssh.use_keyboard_interactive"),
    USE_POWERSHELL("mid.use_powershell"),
    USE_WINDOWS_CREDENTIALS("mid.use_windows_credentials"),
    POWERSHELL_PATH("mid.powershell.path"),
    POWERSHELL_ENFORCE_UTF8("mid.powershell.enforce_utf8"),
    POWERSHELL_LOG_INFO("mid.powershell.log_info"),
    POWERSHELL_COMMAND_PARAMETER_PASSING("mid.powershell.command.parameter_passing"),
    POWERSHELL_COMMAND_SCRIPT_PARAMETER_PASSING("mid.powershell.command.script.parameter_passing"),
    POWERSHELL_LOCAL_MID_SERVICE_CREDENTIAL_FALLBACK("mid.powershell.local_mid_service_credential_fallback"),
    POWERSHELL_API_WINRM_REMOTE_PORT("mid.powershell_api.winrm_remote_port"),
    WINDOWS_MANAGEMENT_PROTOCOL("mid.windows.management_protocol"),
    WINDOWS_PROBE_TIMEOUT("mid.windows.probe_timeout"),
    GET_FILE_ON_SHARED_DRIVE_FROM_COLLECTOR("mid.get_file_on_shared_drive_from_collector"),
    WMI_PROCESS_PORT("mid.servicewatch.wmi.port"),
    WMI_PROCESS_HOST("mid.servicewatch.wmi.host"),
    WMI_PROCESS_PROTOCOL("mid.servicewatch.wmi.protocol"),
    WMI_PROCESS_MUI("mid.servicewatch.wmi.mui"),
    WMI_PROCESS_LOAD_OWN_INSTANCE("mid.servicewatch.wmi.load_own_instance"),
    WMI_SERVICE_NAME("mid.servicewatch.wmi.service_name");

    private final String fName;
    private final String fLabel;
    private final boolean fHidden;
    private final boolean fReadOnly;

    MIDConfigParameter(String name) {
        this(name, null, false, false);
    }

    MIDConfigParameter(String name, String label, boolean hidden, boolean readOnly) {
        fName = name;
        fLabel = label;
        fHidden = hidden;
        fReadOnly = readOnly;
    }

    /** The key the parameter is stored under in config.xml and the properties. */
    public String getName() {
        return fName;
    }

    /** A readable name for log lines; the key where no label is given. */
    public String getLabel() {
        return fLabel != null ? fLabel : fName;
    }

    public boolean isHidden() {
        return fHidden;
    }

    public boolean isReadOnly() {
        return fReadOnly;
    }

    /** Keys compare without regard to case, as config.xml names do. */
    public boolean isNamed(String name) {
        return fName.equalsIgnoreCase(name);
    }

    /** The parameter stored under the given key, or null for a key that is not known. */
    public static MIDConfigParameter byName(String name) {
        for (MIDConfigParameter p : values()) {
            if (p.isNamed(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return fName;
    }
}
