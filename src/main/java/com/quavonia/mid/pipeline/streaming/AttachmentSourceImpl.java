/*
 * Pipeline data source that reads an attachment from the primary instance (parameter
 * attachment_sys_id; attachment.table_name names the table it belongs to, ecc_agent_attachment by
 * default). The caller owns and must close the returned stream.
 */
package com.quavonia.mid.pipeline.streaming;

import com.quavonia.mid.filesync.InstanceFileDownloader;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.core_automation_common.pipeline.AComponent;

import java.io.IOException;
import java.io.InputStream;

public class AttachmentSourceImpl extends AComponent {

    public InputStream getDataStream() throws AutomationIOException, InvalidComponentParameterException {
        String id = fParameters.getParameter("attachment_sys_id");
        if (id == null)
            throw new InvalidComponentParameterException("No attachment_sys_id given for the attachment source");
        try {
            return new InstanceFileDownloader(fParameters.getParameter("attachment.table_name", "ecc_agent_attachment"), id).getInputStream();
        } catch (IOException e) {
            throw new AutomationIOException("Could not read attachment " + id + ": " + e.getMessage(), e);
        }
    }
}
