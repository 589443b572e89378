/*
 * A node of the Discovery Log tree sent to the instance: pattern, section or step with its
 * message, status and children.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryLogNodeDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String message;
    private String sysId;
    private int level;
    private DiscoveryLogNodeType type = DiscoveryLogNodeType.NONE;
    private DiscoveryLogNodeStatus status = DiscoveryLogNodeStatus.SUCCESS;
    private List<String> debugMessages = new ArrayList<String>();
    private List<DiscoveryLogNodeDTO> children = new ArrayList<DiscoveryLogNodeDTO>();

    public DiscoveryLogNodeDTO() {
    }

    public DiscoveryLogNodeDTO(String name, int level, String message, DiscoveryLogNodeType type, String sysId) {
        this.name = name;
        this.level = level;
        this.message = message;
        this.type = type;
        this.sysId = sysId;
    }

    public String getName() { return name; }
    public String getMessage() { return message; }
    public String getSysId() { return sysId; }
    public int getLevel() { return level; }
    public DiscoveryLogNodeType getType() { return type; }
    public DiscoveryLogNodeStatus getStatus() { return status; }
    public void setStatus(DiscoveryLogNodeStatus status) { this.status = status; }
    public List<String> getDebugMessages() { return debugMessages; }
    public List<DiscoveryLogNodeDTO> getChildren() { return children; }

    /** The most recently added node of the tree (depth first, last child at every level). */
    public DiscoveryLogNodeDTO findLastNode() {
        DiscoveryLogNodeDTO node = this;
        while (!node.children.isEmpty())
            node = node.children.get(node.children.size() - 1);
        return node;
    }

    /** The most recently added node at the given level, or null. */
    public DiscoveryLogNodeDTO findLastNode(int atLevel) {
        DiscoveryLogNodeDTO node = this;
        DiscoveryLogNodeDTO found = level == atLevel ? this : null;
        while (!node.children.isEmpty()) {
            node = node.children.get(node.children.size() - 1);
            if (node.level == atLevel)
                found = node;
            if (node.level >= atLevel)
                break;
        }
        return found;
    }
}
