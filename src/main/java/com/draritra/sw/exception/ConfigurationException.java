/*
 * Raised when discovery cannot run because of missing or wrong configuration.
 */
package com.draritra.sw.exception;

public class ConfigurationException extends CategorizedException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(ExceptionCode code, Object... args) {
        super(code, args);
    }

    public ConfigurationException(Throwable cause, ExceptionCode code, Object... args) {
        super(cause, code, args);
    }

    private String executableName;

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        return executableName == null ? msg : msg + " (executable: " + executableName + ")";
    }
}
