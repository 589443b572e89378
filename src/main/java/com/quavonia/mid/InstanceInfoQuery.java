/*
 * Fetches identity and build details of the primary instance with one SOAP request to
 * InstanceInfo.do and keeps them in fields that the getters return. Call query() first: the
 * getters return null until a query has read their field. On failure query() returns false and
 * leaves the reason in getErrorMsg(), which is a network hint, a missing document, or the first
 * missing field. getDatum reads each field and throws IllegalArgumentException for a missing one,
 * which query() catches.
 */
package com.quavonia.mid;

import com.glide.util.InstanceSOAPClient;
import com.glide.util.XMLUtil;
import com.quavonia.mid.services.Instances;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Queries InstanceInfo.do for information about the primary instance.
 */
public class InstanceInfoQuery {

    /**
     * Set only on failure and never reset, so a later successful query leaves the earlier message
     * in place.
     */
    private String fErrorMsg;
    private String fInstanceName;
    private String fInstanceBuildDate;
    private String fInstanceBuildTag;
    private String fInstanceID;
    private String fInstanceIP;
    private String fClusterNode;
    private String fInstallName;
    private String fMIDServerBuildstamp;
    private String fSystemID;

    public InstanceInfoQuery() {
    }

    /**
     * Runs the query and stores the returned fields.
     * 
     * @return true if all fields were read, false otherwise (see getErrorMsg)
     */
    public boolean query() {
        InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), "InstanceInfo.do");

        // The request is sent with no parameters.
        Map params = new HashMap();
        Document doc = isc.request(params);
        if (isc.isError()) {
            String instanceUrl = Instances.get().getPrimaryInstance().getURL();
            fErrorMsg = isc.getErrorMsg();
            // A null client message becomes empty so the hint is not prefixed with "null";
            // otherwise a newline separates the client's message from the hint.
            if (fErrorMsg == null) {
                fErrorMsg = "";
            } else {
                fErrorMsg += "\n";
            }
            fErrorMsg += "(Network Configuration issue) Please check that the MID server can ping the instance: " + instanceUrl;
            if (instanceUrl.toLowerCase().startsWith("https")) {
                fErrorMsg += "\nYou may also need to configure the network that the MID server uses to allow traffic over TCP port 443.";
            }
            return false;
        }
        if (doc == null) {
            fErrorMsg = "No document returned from InstanceInfo invocation";
            return false;
        }
        try {
            // Fields are read in this order and the first missing one stops the rest, so fields
            // read before it keep their new values.
            fInstanceName = getDatum(doc, "instance_name");
            fInstanceBuildDate = getDatum(doc, "build_date");
            fInstanceBuildTag = getDatum(doc, "build_tag");
            fInstanceID = getDatum(doc, "instance_id");
            fInstanceIP = getDatum(doc, "instance_ip");
            fClusterNode = getDatum(doc, "node_id");
            fInstallName = getDatum(doc, "install_name");
            fMIDServerBuildstamp = getDatum(doc, "mid_buildstamp");
            fSystemID = getDatum(doc, "system_id");

            return true;
        } catch (IllegalArgumentException e) {
            // getDatum has already set fErrorMsg to name the missing field.
            return false;
        }
    }

    /**
     * Reads a result field, setting the error message if it is missing.
     * 
     * @param doc  the response document
     * @param name the field name
     * @return the field text
     * @throws IllegalArgumentException if the field is missing
     */
    private String getDatum(Document doc, String name) throws IllegalArgumentException {
        // The "//result/" path matches the named child of a result element at any depth; a null
        // result means the field is absent.
        String datum = XMLUtil.getText(doc, "//result/" + name);
        if (datum == null) {
            fErrorMsg = "Field " + name + " missing in InstanceInfo response";
            throw new IllegalArgumentException();
        }

        return datum;
    }

    public String getErrorMsg() {
        return fErrorMsg;
    }

    public String getInstanceName() {
        return fInstanceName;
    }

    public String getInstanceBuildDate() {
        return fInstanceBuildDate;
    }

    public String getInstanceBuildTag() {
        return fInstanceBuildTag;
    }

    public String getInstanceID() {
        return fInstanceID;
    }

    public String getInstanceIP() {
        return fInstanceIP;
    }

    public String getClusterNode() {
        return fClusterNode;
    }

    public String getInstallName() {
        return fInstallName;
    }

    public String getMIDServerBuildstamp() {
        return fMIDServerBuildstamp;
    }

    public String getSystemID() {
        return fSystemID;
    }
}
