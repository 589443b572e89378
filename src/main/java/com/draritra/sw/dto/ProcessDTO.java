/*
 * A running process on the target: identity, command line, paths, owner, environment and the
 * ports it uses.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pid;
    private String commandLine;
    private String executable;
    private String executablePath;
    private String executableDir;
    private String parentProcessId;
    private String workingDir;
    private String currentDir;
    private String userName;
    private String domain;
    private int imageType;
    private Map<String, EnvironmentVariableDTO> environmentVariables = new HashMap<String, EnvironmentVariableDTO>();
    private Map<Integer, CommunicationPortDTO> ports = new LinkedHashMap<Integer, CommunicationPortDTO>();

    public ProcessDTO() {
    }

    public ProcessDTO(String pid, String commandLine) {
        this.pid = pid;
        this.commandLine = commandLine;
    }

    public String getPid() { return pid; }
    public String getCommandLine() { return commandLine; }
    public void setCommandLine(String commandLine) { this.commandLine = commandLine; }
    public String getExecutable() { return executable; }
    public void setExecutable(String executable) { this.executable = executable; }
    public String getExecutablePath() { return executablePath; }
    public void setExecutablePath(String executablePath) { this.executablePath = executablePath; }
    public String getExecutableDir() { return executableDir; }
    public void setExecutableDir(String executableDir) { this.executableDir = executableDir; }
    public String getParentProcessId() { return parentProcessId; }
    public void setParentProcessId(String parentProcessId) { this.parentProcessId = parentProcessId; }
    public String getWorkingDir() { return workingDir; }
    public void setWorkingDir(String workingDir) { this.workingDir = workingDir; }
    public String getCurrentDir() { return currentDir; }
    public void setCurrentDir(String currentDir) { this.currentDir = currentDir; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public int getImageType() { return imageType; }
    public void setImageType(int imageType) { this.imageType = imageType; }
    public Map<String, EnvironmentVariableDTO> getEnvironmentVariables() { return environmentVariables; }
    public void setEnvironmentVariables(Map<String, EnvironmentVariableDTO> env) { this.environmentVariables = env; }
    public Map<Integer, CommunicationPortDTO> getPorts() { return ports; }

    @Override
    public String toString() {
        return "Process[pid=" + pid + ", executable=" + executable + ", commandLine=" + commandLine + "]";
    }
}
