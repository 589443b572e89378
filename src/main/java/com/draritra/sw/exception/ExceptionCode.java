/*
 * Categorized error codes of the discovery engine. Each code carries a message template whose
 * {n} placeholders are filled with the arguments given to a CategorizedException.
 */
package com.draritra.sw.exception;

public enum ExceptionCode {
    ALL_PATTERNS_FAILED("All patterns failed {0}"),
    APP_MIGHT_BE_DOWN("Application port {1} on host {0} is closed. The application might be down"),
    APP_MIGHT_BE_DOWN_DURING_REDISCOVERY("{0}"),
    CANCELED_BY_PRE_PATTERN_EXECUTION("Pattern execution was canceled by the pre execution script"),
    CLOUD_AUTHENTICATION_FAILED("Cloud authentication failed: {0}"),
    CLOUD_REQUEST_FAILED("Cloud request failed: {0} {1}"),
    CLOUD_REQUEST_INVALID_PARAMS("Invalid cloud request parameters: {0} {1}"),
    COMMAND_FAILED("Command failed: {0} {1} {2}"),
    CONNECTIVITY_OR_CREDENTIALS_FAILURE("Connectivity or credentials failure"),
    CREATE_FILE_FAILED("Failed to create file {0} on host {1}: {2}"),
    DEBUG_PARENT_EXECUTION_FAILED("Execution of the parent pattern failed for entry point {0}"),
    DTRACE_FAILED("DTrace failed on host {0}: {1}"),
    ENUM_CLASESS_FAILED("Failed to enumerate WMI classes on host {0}: {1}"),
    ENUM_METHODS_FAILED("Failed to enumerate WMI methods on host {0}: {1}"),
    ENUM_METHODS_FAILED_NO_INSTANCES("Failed to enumerate WMI methods on host {0}, no instances of {1}"),
    ENUM_PROPERTIES_FAILED("Failed to enumerate WMI properties on host {0}: {1}"),
    EXEC_COMMAND_USING_POWERSHELL_FAILED("Failed to execute command using PowerShell on host {0}: {1}"),
    FAILED_DELETE_FILE("Failed to delete file {0} on host {1}"),
    FAILED_TO_BUILD_XML_QUERY("Failed to build XML query {0}"),
    FAILED_TO_FIND_PROCESS_ON_PORT("Failed to find the process listening on port {0} of {1}"),
    FAILED_TO_GENERATE_ITEMS("Failed to generate result items"),
    FAILED_TO_GENERATE_WMI_REQUEST("Failed to generate WMI request for host {0}"),
    FAILED_TO_INIT_PATTERN_LIB("Failed to initialize the pattern library"),
    FAILED_TO_PARSE_RESPONSE_FROM_WMI_PROCESS("Failed to parse the response of the WMI process on host {0}: {1}"),
    HOST_NOT_LISTENING_ON_PORT("Host {1} is not listening on port {0}"),
    HTTP_REQUEST_FAILED("HTTP request failed on {0}: {1}"),
    HTTP_REQUEST_FAILURE_WITH_STATUS_CODE("HTTP request to {0} failed with status code {1}"),
    IDEN_SECTION_ABORTED("Identification section {0} aborted: the CI was discovered with credentials before"),
    INCORRECT_WMI_COLLECTOR_PARAMS("Incorrect WMI collector parameters: {0}"),
    INTERNAL_ERROR("Internal error: {0}"),
    IRRELEVANT_PATTERN_TYPE("Irrelevant pattern type {0}"),
    JCE_NOT_INSTALLED("Java Cryptography Extension unlimited strength policy is not installed"),
    MAIN_CI_DOES_NOT_EXIST("The main CI does not exist in the result"),
    MAX_CONNECTIONS_EXCEEDED_LIMIT("Maximum number of connections exceeded the limit {0}"),
    MISSING_HOST_NAME("Missing host name"),
    MISSING_OUT_ARGUMENT_WMI_INVOKE_METHOD("Missing out argument of WMI method {0}"),
    NEED_GLOBAL_ZONE_ADDRESS("Address of the global zone is needed: {0}"),
    NO_HD_PATTERN_FOUND("No horizontal discovery pattern found with name {0}"),
    NO_MATCHING_IDENTIFICATION_SECTIONS("No matching identification sections in the pattern"),
    NO_MATCHING_PATTERNS("No matching patterns for entry point {0}"),
    NO_PATTERNS_FOUND("No patterns found for entry point type {0}"),
    NO_PID_IN_APPLICATION_DISCOVERY("No process id given for application discovery"),
    NO_PORT_PROVIDED("No port provided {0}"),
    PATTERN_FAILED("Pattern failed: {0} {1}"),
    PORT_NOT_REACHABLE("{0}"),
    PORT_NOT_REACHABLE_NO_PING("{0}"),
    PREV_GET_FILE_FAILED("A previous attempt to get file {0} failed"),
    PROCESS_DETECTION_ROOT_CAUSE("Process detection failed: {0}"),
    REGISTRY_KEY_NOT_FOUND("Registry key {0} not found on host {1}"),
    RUNNING_PROCESS_NOT_FOUND_IN_CMDB("The running process was not found in the CMDB process table"),
    SNMP_CONNECTION_FAILED("SNMP connection to host {0} failed"),
    SNMP_GET_TABLE_FAILED("SNMP table query on host {0} failed: {1}"),
    TASK_FAILED("Task {0} failed: {1}"),
    TASK_RUNNING_TIMEOUT_IN_COLLECTOR("Task exceeded its running time"),
    UNABLE_TO_START_WMI_COLLECTOR("Unable to start the WMI collector: {0}"),
    UNKNOWN_HOST_NAME("Unknown host name {0}"),
    WMI_AUTHENTICATION_FAILED("WMI authentication failed on host {0}: {1}"),
    WMI_COMMAND_FAILED("WMI command failed on host {0}: {1} {2}"),
    WMI_ENUM_KEYS_FAILED("Failed to enumerate registry keys on host {0}: {1} {2}"),
    WMI_EXTRACT_URLS_FAILED("Failed to extract URLs on host {0}: {1}"),
    WMI_GET_FILE_FAILED("Failed to get file on host {0}: {1} {2}"),
    WMI_METHOD_INVOKE_FAILED("WMI method invocation failed on host {0}: {1} {2} {3}"),
    WMI_PORT_CLOSED("WMI port is closed on host {0}"),
    WMI_PUT_FILE_FAILED("Failed to put file {0} on host {1}: {2}"),
    WMI_QUERY_FAILED("WMI query failed on host {0}: {1} {2}"),
    WMI_SERVICE_FAILED("WMI service failed: {0} {1}"),
    WMI_TIMEOUT("WMI timed out on host {0}: {1}"),
    WMI_UPLOAD_FILE_FAILED("Failed to upload file {0} on host {1}: {2}");

    private final String message;

    ExceptionCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
