/*
 * Pipeline data sink that stores its source stream as an attachment on an instance record
 * (parameters attachment.table_name, attachment.table_sys_id, attachment.file_name and
 * attachment.content_type) by posting it to the primary instance's attachment processor.
 */
package com.quavonia.mid.pipeline.streaming;

import com.quavonia.mid.Instance;
import com.quavonia.mid.services.Instances;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.InvalidComponentParameterException;
import com.draritra.core_automation_common.pipeline.AComponent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.IOUtils;

public class AttachmentSinkImpl extends AComponent {
    private static final String ATTACHMENT_PROCESSOR = "sys_attachment.do";

    private InputStream fSourceStream;

    public void setSourceStream(InputStream sourceStream) {
        fSourceStream = sourceStream;
    }

    /** Uploads the whole source stream and closes it. */
    public void execute() throws AutomationIOException, AutomationAuthenticationException, InvalidComponentParameterException {
        String table = fParameters.getParameter("attachment.table_name");
        String sysId = fParameters.getParameter("attachment.table_sys_id");
        String fileName = fParameters.getParameter("attachment.file_name");
        if (fSourceStream == null || table == null || sysId == null || fileName == null)
            throw new InvalidComponentParameterException("Attachment sink needs a source stream, attachment.table_name, attachment.table_sys_id and attachment.file_name");
        Instance instance = Instances.get().getPrimaryInstance();
        PostMethod post = new PostMethod(instance.getURL() + ATTACHMENT_PROCESSOR);
        try {
            post.setQueryString(new NameValuePair[] { new NameValuePair("table_name", table),
                    new NameValuePair("table_sys_id", sysId), new NameValuePair("file_name", fileName) });
            post.setRequestEntity(new InputStreamRequestEntity(fSourceStream,
                    fParameters.getParameter("attachment.content_type", "application/octet-stream")));
            int status = instance.getHTTPClient().executeMethod(post);
            if (status == 401 || status == 403)
                throw new AutomationAuthenticationException("Not allowed to attach " + fileName + " to " + table + ": HTTP " + status);
            if (status < 200 || status >= 300)
                throw new AutomationIOException("Attaching " + fileName + " to " + table + " failed: HTTP " + status);
        } catch (IOException e) {
            throw new AutomationIOException("Attaching " + fileName + " to " + table + " failed: " + e.getMessage(), e);
        } finally {
            post.releaseConnection();
            IOUtils.closeQuietly(fSourceStream);
        }
    }
}
