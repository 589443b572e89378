/*
 * Gives MID code access to instance attachments through the v1 attachment REST API under "now".
 * setAttachment must be called first: it stores the sys_id and fetches the metadata that the name,
 * length and content type getters then return, and getAttachmentInputStream downloads content for
 * that same sys_id. saveResponseAsAttachement does not depend on that state: it uploads a stream
 * as a new attachment on the record held by a GRProxy and returns the new sys_id. Failures are
 * reported as AttachmentException with the sys_id or file name in the message.
 */
package com.draritra.process_flow.integration;

import com.glide.communications.HTTPResponse;
import com.glide.util.InstanceRESTClient;
import com.draritra.process_flow.engine.serialization.GRProxy;
import com.draritra.process_flow.operation.AttachmentException;
import com.draritra.process_flow.operation.ISysAttachmentWrapper;
import com.draritra.process_flow.val.InVal;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class MidAttachmentWrapper implements ISysAttachmentWrapper {
    /**
     * Key of a metadata field inside the result object; FILE_NAME, TABLE_NAME and TABLE_SYS_ID
     * also serve as query parameter names on upload.
     */
    private static final String SIZE_BYTES = "size_bytes";
    
    private static final String CONTENT_TYPE = "content_type";
    private static final String FILE_NAME = "file_name";
    public static final String TABLE_NAME = "table_name";
    public static final String TABLE_SYS_ID = "table_sys_id";
    private static final String CONTENT_HYPHEN_TYPE = "Content-Type";

    // Keys needed to parse the REST API response
    public static final String SYS_ID = "sys_id";
    public static final String RESULT = "result";


    /**
     * Set by setAttachment; until it runs, the strings are null and the size is zero.
     */
    private String sysId, file_name, content_type;
    private long file_size;

    // Constructs URI Parameter
    static final String NOW = "now";
    static final String V1 = "v1";
    private static final String ATTACHMENT_API = "/attachment";
    /**
     * For example, sys_id abc gives /attachment/abc/file for the download and /attachment/abc for
     * the metadata check.
     */
    private static final String ATTACHMENT_DOWNLOAD_PATH = ATTACHMENT_API + "/%s/file";
    private static final String ATTACHMENT_UPLOAD_PATH = ATTACHMENT_API + "/file";
    private static final String ATTACHMENT_CHECK_PATH = ATTACHMENT_API + "/%s";
    private static final String METADATA_PARSING_ERROR = "Error while parsing metadata for attachment with sysid {0}.";
    private static final String ATTACHMENT_NOT_FOUND_OR_NOT_ACCESSIBLE ="Attachment does not exist or user does not have read permission on attachment with sysid {0}.";
    private static final String RECORD_BAD_FORMAT = "Record for file {0} is not of required class.";
    private static final String ERROR_CREATING_ATTACHMENT = "Error creating Attachment {0} : {1}";


    /**
     * Stores the sys_id before the request, so it stays set even when the checks below throw. Only
     * a 404 status is reported as missing or unreadable; every other response goes on to parsing.
     */
    @Override
    public void setAttachment(String sysId) throws AttachmentException {
        this.sysId = sysId;
        InstanceRESTClient  attachmentCheckerClient= new InstanceRESTClient(NOW,V1,String.format(ATTACHMENT_CHECK_PATH,sysId));
        HTTPResponse attachmentCheckHttpResponse = attachmentCheckerClient.get();
        if(attachmentCheckHttpResponse == null  || attachmentCheckHttpResponse.getStatusCode() == 404) {
            throw new AttachmentException(MessageFormat.format(ATTACHMENT_NOT_FOUND_OR_NOT_ACCESSIBLE, sysId));
        }

        try {
            //Parse the GET call result to get the metadata of given SysID
            JSONObject resultObject = new JSONObject(attachmentCheckHttpResponse.getBody());
            file_name = resultObject.getJSONObject(RESULT).getString(FILE_NAME);
            file_size = resultObject.getJSONObject(RESULT).getLong(SIZE_BYTES);
            content_type = resultObject.getJSONObject(RESULT).getString(CONTENT_TYPE);
        } catch (JSONException e) {
            throw new AttachmentException(MessageFormat.format(METADATA_PARSING_ERROR, sysId));
        }
    }

    /**
     * Each call makes a new request for the sys_id stored by setAttachment and returns the
     * response body as a stream.
     */
    @Override
    public InputStream getAttachmentInputStream() throws IOException {
        InstanceRESTClient irClient = new InstanceRESTClient(NOW,V1,String.format(ATTACHMENT_DOWNLOAD_PATH,sysId));
        HTTPResponse httpResponse = irClient.get();
        if (httpResponse.haveError()) {
            throw new IOException(httpResponse.getErrorMessage());
        }
        return httpResponse.getBodyAsStream();
    }

    @Override
    public String getAttachmentFileName() {
        return file_name; }

    @Override
    public long getAttachmentLength() {
        return file_size; }

    @Override
    public String getAttachmentContentType() {
        return content_type; }


    /**
     * This method will use table Id {@link MidAttachmentWrapper#TABLE_SYS_ID} and table name {@link MidAttachmentWrapper#TABLE_NAME}
     * from input glideRecord {@link InVal}
     * @param inputStream - response body as input stream
     * @param file_name - name of the file which will be attached.
     * @param glideRecord - {@link InVal} whose value is a {@link GRProxy}
     * @param contentType - Content-Type defined in the header of response in the output action
     * @return sys_id of the newly created attachment
     */
    public String saveResponseAsAttachement(InputStream inputStream,
            String file_name, InVal glideRecord, String contentType) throws AttachmentException, IOException {


        // Rejecting other value types here prevents a ClassCastException at the cast below and
        // names the file in the error instead.
        if(!(glideRecord.value() instanceof GRProxy)) {
            throw new AttachmentException(MessageFormat.format(RECORD_BAD_FORMAT, file_name));
        }
        GRProxy grProxy = (GRProxy) glideRecord.value();


        InstanceRESTClient attachmentUploaderClient = new InstanceRESTClient(NOW,V1,String.format(ATTACHMENT_UPLOAD_PATH,sysId));

        attachmentUploaderClient.addParameter(FILE_NAME,file_name);
        // The attachment is tied to the record's table and its first ID; a GRProxy with several
        // IDs attaches only to the first one.
        attachmentUploaderClient.addParameter(TABLE_NAME,grProxy.getTable());
        attachmentUploaderClient.addParameter(TABLE_SYS_ID,(String)grProxy.ids().get(0));
        // The caller's content type is sent as the request header for the uploaded stream.
        attachmentUploaderClient.addHeader(CONTENT_HYPHEN_TYPE, contentType);

        HTTPResponse response = attachmentUploaderClient.post(inputStream);
        // An error response carries its message into the exception. A success must contain
        // result.sys_id, and a body without it is reported with the same creation error message.
        if(response.haveError()) {
            throw new AttachmentException(MessageFormat.format(ERROR_CREATING_ATTACHMENT, file_name,response.getErrorMessage()));
        } else {
            try {
                JSONObject responseBody = new JSONObject(response.getBody());
                JSONObject result = responseBody.getJSONObject(RESULT);
                return result.getString(SYS_ID);
            } catch (JSONException e) {
                throw new AttachmentException(MessageFormat.format(ERROR_CREATING_ATTACHMENT, file_name,e.getMessage()));
            }
        }
    }
}
