/*
 * Status tree of a pattern run: the outcome type, the exception that caused a failure, the
 * statuses of child sections/patterns by name, and identifiers of what succeeded.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.exception.CategorizedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationStatusType type = OperationStatusType.IRRELEVANT;
    private transient CategorizedException exception;
    private String rootReason;
    private String stepName;
    private String patternId;
    private String identificationSectionId;
    private String connectionSectionId;
    private String extensionSectionId;
    private String permissionProblems;
    private List<String> additionalErrors = new ArrayList<String>();
    private Map<String, OperationStatus> children = new LinkedHashMap<String, OperationStatus>();
    private OperationStatus identificationsStatus;
    private OperationStatus extensionsStatus;
    private OperationStatus connectionsStatus;

    public OperationStatus() {
    }

    public OperationStatus(OperationStatusType type) {
        this.type = type;
    }

    public OperationStatus(OperationStatusType type, CategorizedException exception) {
        this.type = type;
        setException(exception);
    }

    /** A status of the same type, exception and step as the given one, without its children. */
    public OperationStatus(OperationStatus other) {
        this.type = other.type;
        this.stepName = other.stepName;
        this.patternId = other.patternId;
        setException(other.exception);
        if (other.exception == null)
            this.rootReason = other.rootReason;
    }

    public static OperationStatus success() {
        return new OperationStatus(OperationStatusType.SUCCESS);
    }

    public OperationStatusType getType() { return type; }
    public void setType(OperationStatusType type) { this.type = type; }

    public boolean isSuccessful() {
        return type == OperationStatusType.SUCCESS || type == OperationStatusType.NOP;
    }

    public boolean failed() { return type == OperationStatusType.FAILURE; }
    public boolean terminated() { return type == OperationStatusType.CANCELED; }
    public boolean isGracefulTerminated() { return type == OperationStatusType.GRACEFUL_TERMINATION; }

    public CategorizedException getException() { return exception; }

    public void setException(CategorizedException exception) {
        this.exception = exception;
        if (exception != null)
            this.rootReason = exception.getMessage();
    }

    /** The message of this status' exception, else the first root reason found among children. */
    public String getRootReason() {
        if (rootReason != null)
            return rootReason;
        for (OperationStatus child : children.values()) {
            String r = child.getRootReason();
            if (r != null)
                return r;
        }
        return null;
    }

    /**
     * Adds a child status. A status that had no outcome of its own (IRRELEVANT or NOP) becomes a
     * failure when a failed child is added, and takes over the child's exception.
     */
    public void addStatus(String name, OperationStatus status) {
        children.put(name, status);
        if (status != null && status.failed()
                && (type == OperationStatusType.IRRELEVANT || type == OperationStatusType.NOP)) {
            type = OperationStatusType.FAILURE;
        }
        if (status != null && exception == null && status.exception != null && !isSuccessful())
            setException(status.exception);
    }

    public Map<String, OperationStatus> getChildren() { return children; }

    public void addIdentificationsStatus(OperationStatus status) { this.identificationsStatus = status; }
    public OperationStatus getIdentificationsStatus() { return identificationsStatus; }
    public void addExtensionsStatus(OperationStatus status) { this.extensionsStatus = status; }
    public OperationStatus getExtensionsStatus() { return extensionsStatus; }
    public void addConnectionsStatus(OperationStatus status) { this.connectionsStatus = status; }
    public OperationStatus getConnectionsStatus() { return connectionsStatus; }

    public String getStepName() { return stepName; }
    public void setStepName(String stepName) { this.stepName = stepName; }
    public String getPatternId() { return patternId; }
    public void setPatternId(String patternId) { this.patternId = patternId; }
    public void setIdentificationSectionId(String id) { this.identificationSectionId = id; }
    public void setConnectionSectionId(String id) { this.connectionSectionId = id; }
    public void setExtensionSectionId(String id) { this.extensionSectionId = id; }

    public List<String> getAdditionalErrors() { return additionalErrors; }
    public void setAdditionalErrors(List<String> errors) { this.additionalErrors = errors == null ? new ArrayList<String>() : errors; }
    public void addAdditionalError(String error) { additionalErrors.add(error); }
    public void addAdditionalError(CategorizedException error) { additionalErrors.add(error.getMessage()); }

    public String getPermissionProblems() { return permissionProblems; }

    public void setPermissionProblemsEx(Collection<String> problems) {
        this.permissionProblems = problems == null || problems.isEmpty() ? null : String.join("\n", problems);
    }

    @Override
    public String toString() {
        return type + (getRootReason() == null ? "" : " (" + getRootReason() + ")");
    }
}
