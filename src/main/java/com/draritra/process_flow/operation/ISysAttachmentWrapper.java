/*
 * Access to one instance attachment chosen by sys_id: its metadata and its content.
 */
package com.draritra.process_flow.operation;

import java.io.IOException;
import java.io.InputStream;

public interface ISysAttachmentWrapper {
    void setAttachment(String sysId) throws AttachmentException;

    InputStream getAttachmentInputStream() throws IOException;

    String getAttachmentFileName();

    long getAttachmentLength();

    String getAttachmentContentType();
}
