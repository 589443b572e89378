/*
 * Writes a table-based file by fetching one field of one record from MIDFieldForFileProvider.do on
 * the primary instance and saving it as text. write sends one request with the table, field and
 * record sys_id and checks the result code. It then HTML-unescapes the field value, writes it as
 * UTF-8 and sets the file's modification time from the record's updated_time.
 */
package com.quavonia.mid.filesync;

import com.glide.util.IProperties;
import com.glide.util.InstanceSOAPClient;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.IMIDConstants;
import com.quavonia.mid.services.Instances;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstanceFormFieldToFileDownloader implements IECC, IMIDConstants, IProperties, IDownloadedFileWriter {

    private String fTable;
    private String fFieldName;
    private String fRecordId;

    private static final Logger fLogger = LoggerFactory.getLogger(InstanceFormFieldToFileDownloader.class);

    public InstanceFormFieldToFileDownloader(String table, String recordId, String fieldName) {
        fTable = table;
        fFieldName = fieldName;
        fRecordId = recordId;
    }

    @Override
    public boolean write(File destFile) {
        InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), "MIDFieldForFileProvider.do");
        Map params = new HashMap();
        params.put("table", fTable);
        params.put("field", fFieldName);
        params.put("sys_id", fRecordId);
        Document doc = isc.request(params);

        // Every failure returns false after logging, so FileSyncWorker skips the file without
        // failing the pass.
        if (isc.isError()) {
            fLogger.warn("Could not get times for the file because: " + isc.getErrorMsg());
            return false;
        }

        Element elem = XMLUtil.getElementByTagName(doc, "result");
        if (elem == null) {
            fLogger.warn("Could not download file because the result from MIDFieldForFileProvider was invalid");
            return false;
        }
        String code = elem.getAttribute("code");
        if (StringUtil.areNotEqual(code, "OK")) {
            fLogger.warn("Could not download file because: " + code);
            return false;
        }

        // The value arrives HTML-escaped inside the XML and is unescaped before it is written.
        String fieldValue = StringUtil.unEscapeHTML(XMLUtil.getText(doc, "//result/field_value"));
        long lastModified = StringUtil.parseLong(XMLUtil.getText(doc, "//result/updated_time"));

        try {

            // Written as UTF-8 whatever the platform default encoding is, replacing any existing
            // content of the file.
            OutputStreamWriter dest = new OutputStreamWriter(new FileOutputStream(destFile), "UTF-8");
            BufferedWriter bw = new BufferedWriter(dest);
            try {
                bw.write(fieldValue);
            } finally {
                bw.close();
            }

            // Setting the local time from the record's updated_time gives the worker's later
            // timestamp comparison an instance-derived value instead of the write time.
            destFile.setLastModified(lastModified);
            return true;

        } catch (IOException e) {
            fLogger.error("Problem writing file", e);
        }
        return false;

    }
}
