package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.BaseCommandArguments;
import com.draritra.sw.commands.arguments.CloudApiCommandArguments;
import com.draritra.sw.commands.arguments.FindArguments;
import com.draritra.sw.commands.arguments.HttpCommandArguments;
import com.draritra.sw.commands.arguments.IsPortOpenCommandArguments;
import com.draritra.sw.commands.arguments.PingCommandArguments;
import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.commands.arguments.ProcessByForeignAddressCommandArguments;
import com.draritra.sw.commands.arguments.ProcessListCommandArguments;
import com.draritra.sw.commands.arguments.PutFileCommandArguments;
import com.draritra.sw.commands.arguments.RegistryCommandArguments;
import com.draritra.sw.commands.arguments.ScanPortsCommandArguments;
import com.draritra.sw.commands.arguments.SetCommandArguments;
import com.draritra.sw.commands.arguments.ShellCommandArguments;
import com.draritra.sw.commands.arguments.SingleStringCommandArguments;
import com.draritra.sw.commands.arguments.SnmpTableCommandArguments;
import com.draritra.sw.commands.arguments.StringListCommandArguments;
import com.draritra.sw.commands.arguments.TrackedFileCommandArguments;
import com.draritra.sw.commands.arguments.WmiCommandArguments;
import com.draritra.sw.commands.arguments.WmiInvokeMethodCommandArguments;
import com.draritra.sw.dto.CiDTO;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.dto.ComputerSystemDTO;
import com.draritra.sw.dto.EnvironmentVariableDTO;
import com.draritra.sw.dto.FindResultDTO;
import com.draritra.sw.dto.NLB;
import com.draritra.sw.dto.OsClusterContainer;
import com.draritra.sw.dto.ProcessDTO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A enum-like class used as kind of a Java enum with fixed options.
 * Here we need fixed types for usage in commands.
 *
 */
public class CommandType<R,I> {
    /**
     * Protected so instances come only from subclasses; every constant below is its own anonymous
     * subclass, which is why each can override toString inline and why equality falls back to
     * identity.
     */
    protected CommandType() { /* hidden constructor*/ }

    /**
     * Its toString returns DETECT_NETWORK_DEVICES rather than the field name, so any code that
     * matches command types by their string form must use that text, not
     * DETECT_INFRASTRCUTRE_DEVICE.
     */
    @SuppressWarnings("unchecked")
    public static final CommandType<CiDTO, BaseCommandArguments> DETECT_INFRASTRCUTRE_DEVICE = new CommandType<CiDTO, BaseCommandArguments>(){ @Override public String toString() { return "DETECT_NETWORK_DEVICES";} };

    /**
     * Declares the same result and argument types as GET_FILE_INFO, so the compiler cannot tell
     * the two apart; only the instance and its string form differ.
     */
    @SuppressWarnings("unchecked")
    public static final CommandType<List<Map<String,String>>, SingleStringCommandArguments> FIND_OUTGOING_CONNS = new CommandType<List<Map<String,String>>, SingleStringCommandArguments>(){ @Override public String toString() { return "FIND_OUTGOING_CONNS";} };

    /**
     * Takes only the base argument type, as FIND_NAT, FIND_OS, FIND_NLB,
     * FIND_PROCESS_CREATION_TIME and GET_ADDRESS_WIDTH also do; the result is a single
     * OsClusterContainer.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<OsClusterContainer, BaseCommandArguments> FIND_OS_CLUSTER = new CommandType<OsClusterContainer, BaseCommandArguments>(){ @Override public String toString() { return "FIND_OS_CLUSTER";} };

    /**
     * The string form is FIND_NAt with a lowercase final letter, so text comparisons against this
     * constant must use that exact case.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<CiDTO, BaseCommandArguments> FIND_NAT = new CommandType<CiDTO, BaseCommandArguments>(){ @Override public String toString() { return "FIND_NAt";} };

    @SuppressWarnings("unchecked")
    public static CommandType<List<String>, SingleStringCommandArguments> GET_FILE_NAMES_BY_EXPRESSION = new CommandType<List<String>, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_FILE_NAMES_BY_EXPRESSION";} };

    /**
     * SHELL_COMMAND and SHELL_SUPER_USER_COMMAND below share the String result and
     * ShellCommandArguments, so only the constant a command returns from getCommandType selects
     * one over the other.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<String, ShellCommandArguments> SHELL_COMMAND = new CommandType<String, ShellCommandArguments>(){ @Override public String toString() { return "SHELL_COMMAND";} };

    @SuppressWarnings("unchecked")
    public static CommandType<String, ShellCommandArguments> SHELL_SUPER_USER_COMMAND = new CommandType<String, ShellCommandArguments>(){ @Override public String toString() { return "SHELL_SUPER_USER_COMMAND";} };

    /**
     * Shares the List of ProcessDTO result with PROCESS_BY_FOREIGN_ADDRESS; the two differ only in
     * their argument types.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<List<ProcessDTO>, ProcessListCommandArguments> PROCESS_LIST = new CommandType<List<ProcessDTO>, ProcessListCommandArguments>(){ @Override public String toString() { return "PROCESS_LIST";} };

    @SuppressWarnings("unchecked")
    public static CommandType<ComputerSystemDTO, BaseCommandArguments> FIND_OS = new CommandType<ComputerSystemDTO, BaseCommandArguments>(){ @Override public String toString() { return "FIND_OS";} };


    @SuppressWarnings("unchecked")
    public static CommandType<NLB, BaseCommandArguments> FIND_NLB = new CommandType<NLB, BaseCommandArguments>(){ @Override public String toString() { return "FIND_NLB";} };

    public static CommandType<String, SingleStringCommandArguments> PROCESS_WORKING_DIR = new CommandType<String, SingleStringCommandArguments>(){ @Override public String toString() { return "PROCESS_WORKING_DIR";} };

    /**
     * SCAN_PORTS maps each Integer key to one CommunicationPortDTO, while OPEN_PORTS below maps
     * each key to a list of them, so code reading results must expect the matching map shape.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<Map<Integer, CommunicationPortDTO>, ScanPortsCommandArguments> SCAN_PORTS = new CommandType<Map<Integer, CommunicationPortDTO>, ScanPortsCommandArguments>(){ @Override public String toString() { return "SCAN_PORTS";} };

    @SuppressWarnings("unchecked")
    public static CommandType<Map<Integer, List<CommunicationPortDTO>>, PortCommandArguments> OPEN_PORTS = new CommandType<Map<Integer, List<CommunicationPortDTO>>, PortCommandArguments>(){ @Override public String toString() { return "OPEN_PORTS";} };

    /**
     * Yields a single ProcessDTO, unlike PROCESS_LIST, and shares PortCommandArguments with
     * OPEN_PORTS.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<ProcessDTO,PortCommandArguments> PROCESS_ON_PORT = new CommandType<ProcessDTO,PortCommandArguments>(){ @Override public String toString() { return "PROCESS_ON_PORT";} } ;

    /**
     * The GET_FILE constants all take a single string argument but differ in result: a String
     * here, a Long for GET_FILE_LAST_MODIF_TIME and GET_FILE_CHECKSUM, and a list of string maps
     * for GET_FILE_INFO.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<String, SingleStringCommandArguments> GET_FILE = new CommandType<String, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_FILE";} };

    @SuppressWarnings("unchecked")
    public static CommandType<Long, SingleStringCommandArguments> GET_FILE_LAST_MODIF_TIME = new CommandType<Long, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_FILE_LAST_MODIF_TIME";} };

    @SuppressWarnings("unchecked")
    public static CommandType<Long, SingleStringCommandArguments> GET_FILE_CHECKSUM = new CommandType<Long, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_FILE_CHECKSUM";} };

    /**
     * GetFileInfoLinuxCommand returns this constant; its maps carry the owner, size, file path and
     * last-modification-time keys from CiDtoConstants, with the time left as an empty string when
     * none is found.
     */
    public static CommandType<List<Map<String, String>>, SingleStringCommandArguments> GET_FILE_INFO = new CommandType<List<Map<String, String>>, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_FILE_INFO";} };

    public static CommandType<String, PutFileCommandArguments> PUT_FILE = new CommandType<String, PutFileCommandArguments>(){ @Override public String toString() { return "PUT_FILE";} };

    /**
     * The result is keyed by String, with one EnvironmentVariableDTO per key.
     */
    @SuppressWarnings("unchecked")
    public static CommandType<Map<String, EnvironmentVariableDTO>, SingleStringCommandArguments> ENVIRONMENT_VAR = new CommandType<Map<String, EnvironmentVariableDTO>, SingleStringCommandArguments>(){ @Override public String toString() { return "ENVIRONMENT_VAR";} };

    @SuppressWarnings("unchecked")
    public static CommandType<List<String>, SingleStringCommandArguments> DNS_LOOKUP = new CommandType<List<String>, SingleStringCommandArguments>(){ @Override public String toString() { return "DNS_LOOKUP";} };

    /**
     * WMI_QUERY, SNMP_TABLE, SNMP_WALK, WMI_ENUM_REGISTRY_VALUES and TRACE_ROUTE all yield a
     * CommandResultTable, the same table type GetFileInfoLinuxCommand fills from its ls output.
     */
    public static CommandType<CommandResultTable, WmiCommandArguments> WMI_QUERY = new CommandType<CommandResultTable, WmiCommandArguments>(){ @Override public String toString() { return "WMI_QUERY";} };

    /**
     * The argument type is itself generic; its String parameter matches the element type of the
     * Set result.
     */
    public static CommandType<Set<String>, SetCommandArguments<String>> EXTRACT_PROXY_URLS = new CommandType<Set<String>, SetCommandArguments<String>>(){ @Override public String toString() { return "EXTRACT_PROXY_URLS";} };

    /**
     * REGISTRY and WMI_INVOKE_METHOD declare only Serializable as their result, so callers must
     * check or cast the concrete type themselves.
     */
    public static CommandType<Serializable, RegistryCommandArguments> REGISTRY = new CommandType<Serializable, RegistryCommandArguments>(){ @Override public String toString() { return "REGISTRY";} };

    public static CommandType<String, SingleStringCommandArguments> SNMP_SCALAR = new CommandType<String, SingleStringCommandArguments>(){ @Override public String toString() { return "SNMP_SCALAR";} };

    public static CommandType<CommandResultTable, SnmpTableCommandArguments> SNMP_TABLE = new CommandType<CommandResultTable, SnmpTableCommandArguments>(){ @Override public String toString() { return "SNMP_TABLE";} };

    public static CommandType<CommandResultTable, SingleStringCommandArguments> SNMP_WALK = new CommandType<CommandResultTable, SingleStringCommandArguments>(){ @Override public String toString() { return "SNMP_WALK";} };

    @SuppressWarnings("unchecked")
    public static CommandType<List<ProcessDTO>, ProcessByForeignAddressCommandArguments> PROCESS_BY_FOREIGN_ADDRESS = new CommandType<List<ProcessDTO>, ProcessByForeignAddressCommandArguments>(){ @Override public String toString() { return "PROCESS_BY_FOREIGN_ADDRESS";} };

    /**
     * GET_CHILD_FILES and GET_CHILD_DIRECTORIES share identical types, so only the instance tells
     * them apart.
     */
    public static CommandType<List<String>, SingleStringCommandArguments> GET_CHILD_FILES = new CommandType<List<String>, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_CHILD_FILES";} };

    public static CommandType<List<String>, SingleStringCommandArguments> GET_CHILD_DIRECTORIES = new CommandType<List<String>, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_CHILD_DIRECTORIES";} };

    public static CommandType<Serializable, WmiInvokeMethodCommandArguments> WMI_INVOKE_METHOD = new CommandType<Serializable, WmiInvokeMethodCommandArguments>(){ @Override public String toString() { return "WMI_INVOKE_METHOD";} };

    public static CommandType<List<String>, SingleStringCommandArguments> WMI_ENUM_REGISTRY_KEYS = new CommandType<List<String>, SingleStringCommandArguments>(){ @Override public String toString() { return "WMI_ENUM_REGISTRY_KEYS";} };

    public static CommandType<CommandResultTable, SingleStringCommandArguments> WMI_ENUM_REGISTRY_VALUES = new CommandType<CommandResultTable, SingleStringCommandArguments>(){ @Override public String toString() { return "WMI_ENUM_REGISTRY_VALUES";} };

    public static CommandType<CommandResultTable, SingleStringCommandArguments> TRACE_ROUTE = new CommandType<CommandResultTable, SingleStringCommandArguments>(){ @Override public String toString() { return "TRACE_ROUTE";} };

    /**
     * Yields a single Boolean, whereas IS_PORT_OPEN yields a list of them.
     */
    public static CommandType<Boolean, PingCommandArguments> PING = new CommandType<Boolean, PingCommandArguments>(){ @Override public String toString() { return "PING";} };

    public static CommandType<String, SingleStringCommandArguments> REVERSE_DNS = new CommandType<String, SingleStringCommandArguments>(){ @Override public String toString() { return "REVERSE_DNS";} };

    public static CommandType<String, HttpCommandArguments> HTTP = new CommandType<String, HttpCommandArguments>(){ @Override public String toString() { return "HTTP";} };

    /**
     * FIND_IN_FILES and FIND_IN_REGISTRY share FindArguments and a list of FindResultDTO, so only
     * the instance tells them apart.
     */
    public static CommandType<List<FindResultDTO>, FindArguments> FIND_IN_FILES = new CommandType<List<FindResultDTO>, FindArguments>(){ @Override public String toString() { return "FIND_IN_FILES";} };

    public static CommandType<List<FindResultDTO>, FindArguments> FIND_IN_REGISTRY = new CommandType<List<FindResultDTO>, FindArguments>(){ @Override public String toString() { return "FIND_IN_REGISTRY";} };

    /**
     * Takes a list of strings as its argument rather than a single string.
     */
    public static CommandType<String, StringListCommandArguments> FIRE_GET_PROCESS_OUT_CONNS_SCRIPT = new CommandType<String, StringListCommandArguments>(){ @Override public String toString() { return "FIRE_GET_PROCESS_OUT_CONNS_SCRIPT";} };

    public static CommandType<List<Boolean>, IsPortOpenCommandArguments> IS_PORT_OPEN = new CommandType<List<Boolean>, IsPortOpenCommandArguments>(){ @Override public String toString() { return "IS_PORT_OPEN";} };

    public static CommandType<String, SingleStringCommandArguments> GET_MAC_BY_ARP = new CommandType<String, SingleStringCommandArguments>(){ @Override public String toString() { return "GET_MAC_BY_ARP";} };

    public static CommandType<Map<String, String>, BaseCommandArguments> FIND_PROCESS_CREATION_TIME = new CommandType<Map<String, String>, BaseCommandArguments>(){ @Override public String toString() { return "FIND_PROCESS_CREATION_TIME";} };

    public static CommandType<Boolean, SingleStringCommandArguments> ESTABLISHED_CONNECTION_TO_PORT = new CommandType<Boolean, SingleStringCommandArguments>(){ @Override public String toString() { return "ESTABLISHED_CONNECTION_TO_PORT";} };

    public static CommandType<String, BaseCommandArguments> GET_ADDRESS_WIDTH = new CommandType<String, BaseCommandArguments>(){ @Override public String toString() { return "GET_ADDRESS_WIDTH";} };

    /**
     * Unlike GET_FILE_INFO, its maps hold Serializable values rather than only strings, so readers
     * must cast each value.
     */
    public static CommandType<List<Map<String, Serializable>>, TrackedFileCommandArguments> GET_TRACKED_FILE = new CommandType<List<Map<String, Serializable>>, TrackedFileCommandArguments>() {
        @Override public String toString() { return "GET_TRACKED_FILE";}
    };

    /**
     * SESSION_SETUP, SESSION_CLEANUP and PRE_PATTERN_EXE share a String result and single string
     * argument, so only identity separates them.
     */
    public static CommandType<String, SingleStringCommandArguments> SESSION_SETUP = new CommandType<String, SingleStringCommandArguments>() {
        @Override public String toString() { return "SESSION_SETUP";}
    };

    public static CommandType<String, CloudApiCommandArguments> CLOUD_API = new CommandType<String, CloudApiCommandArguments>() {
        @Override
        public String toString() {
            return "CLOUD_API";
        }
    };

    public static CommandType<String, SingleStringCommandArguments>  SESSION_CLEANUP = new CommandType<String, SingleStringCommandArguments>() {
        @Override public String toString() { return "SESSION_CLEANUP";}
    };

    public static CommandType<String, SingleStringCommandArguments>  PRE_PATTERN_EXE = new CommandType<String, SingleStringCommandArguments>() {
        @Override public String toString() { return "PRE_PATTERN_EXE";}
    };


    // attribute name of the command type
    public static final String COMMAND_TYPE_ATTR_NAME = "commandType";
}
