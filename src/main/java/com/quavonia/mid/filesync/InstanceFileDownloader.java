/*
 * Downloads one attachment from the primary instance through MIDServerFileProvider.do in two
 * phases. An open request returns the size, creation time and gzip flag, and read requests then
 * return batches of base64 chunks. InstanceFileInputStream hides the batching behind an
 * InputStream and fetches the next batch whenever its buffer runs out. write and getInputStream
 * call init first, so the compression flag and expected size are known before they decide whether
 * to wrap the stream in a GZIPInputStream. write then copies the stream to disk, checks the byte
 * count and sets the file's modification time.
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Download a file attachment from the instance in chunks, each batch of
 * chunks being fetched by a separate request.
 * 
 * 
 */
public class InstanceFileDownloader implements IECC, IMIDConstants, IProperties, IDownloadedFileWriter {

    /**
     * Provide an input stream on a potentially large file that is downloaded in
     * small chunks
     * 
     *
     */
    private static class InstanceFileInputStream extends InputStream {

        /**
         * Index of the next chunk to request; advanced by the number of chunks each batch actually
         * returned.
         */
        private int fSequence = 0;
        private String fTable;
        private String fAttachmentID;
        /**
         * Starts empty so the first read triggers a fetch; fCurrent is the next unread position in
         * it.
         */
        private byte[] fBuffer = new byte[0];
        private int fCurrent = 0;

        private InstanceFileInputStream(String table, String attachmentID) {
            fTable = table;
            fAttachmentID = attachmentID;
        }

        @Override
        public int read() throws IOException {
            if (fCurrent >= fBuffer.length) {
                if (fillBuffer() < 0) {
                    return -1;
                }
            }
            // Masking turns the signed byte into the 0..255 range InputStream requires, which
            // keeps -1 free for end of stream.
            return (0xff & fBuffer[fCurrent++]);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int max) throws IOException {
            if (fCurrent >= fBuffer.length) {
                if (fillBuffer() < 0) {
                    return -1;
                }
            }
            // At most one batch's remaining bytes are returned per call, so a caller can get fewer
            // bytes than requested before end of stream; a batch with no chunks makes this return
            // 0.
            int copyLen = Math.min((fBuffer.length - fCurrent), max);
            System.arraycopy(fBuffer, fCurrent, buffer, offset, copyLen);
            fCurrent += copyLen;
            return copyLen;
        }

        /**
         * Download some chunks of the file and place it in the buffer. Up the
         * sequence ready for the next batch.
         * 
         * @return the number of bytes now in the buffer, or -1 at end of file
         * @throws IOException
         */
        private int fillBuffer() throws IOException {

            InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), "MIDServerFileProvider.do");
            Map params = new HashMap();
            params.put("operation", "read");
            params.put("table", fTable);
            params.put("attachment_id", fAttachmentID);
            params.put("sequence", "" + fSequence);
            // Asking for up to ten chunks per request limits the size of each reply; the chunk
            // size itself comes from the instance.
            params.put("max_chunks", "10");

            Document doc = isc.request(params);

            if (isc.isError()) {
                throw new IOException("Could not download file because: " + isc.getErrorMsg());
            }
            Element elem = XMLUtil.getElementByTagName(doc, "result");
            String code = elem.getAttribute("code");
            // EOF from the instance is the only end-of-stream signal; the read methods pass it on
            // as -1.
            if (StringUtil.areEqual(code, "EOF")) {
                return -1;
            }
            if (StringUtil.areNotEqual(code, "OK")) {
                throw new IOException("Could not download file because: " + code);
            }
            List buffers = new ArrayList();
            NodeList nodes = XMLUtil.selectNodes(doc.getDocumentElement(), "//result/chunk");
            int len = 0;
            for (int i = 0; i < nodes.getLength(); i++) {
                Element chunk = (Element) nodes.item(i);
                // data is base64 encoded so we need to decode it now
                String data = XMLUtil.getText(XMLUtil.getChildByTagName(chunk, "data"));
                // Each chunk's data element holds base64 text, which is decoded to raw bytes
                // before the chunks are joined.
                byte[] buffer = StringUtil.base64DecodeAsBytes(data);
                buffers.add(buffer);
                len += buffer.length;
            }
            // Example: chunks of 3000, 3000 and 1200 bytes give a 7200-byte buffer and move
            // fSequence from 0 to 3 for the next request.
            fBuffer = new byte[len];
            int p = 0;
            for (int i = 0; i < buffers.size(); i++) {
                byte[] buffer = (byte[]) buffers.get(i);
                System.arraycopy(buffer, 0, fBuffer, p, buffer.length);
                p += buffer.length;
            }
            fSequence += buffers.size();
            fCurrent = 0;
            return fBuffer.length;
        }
    }

    /**
     * Progress is logged once each time another 500000 bytes have been written.
     */
    private static final int LOG_CHUNK = 500000;

    private static final Logger fLogger = LoggerFactory.getLogger(InstanceFileDownloader.class);

    private String fTable;
    private String fAttachmentID;
    private long fLastModified;
    /**
     * Expected byte count from the open reply; write stops at it and compares the copied total
     * against it.
     */
    private int fSizeBytes;
    private boolean fCompressed;

    public InstanceFileDownloader(String table, String attachmentID) {
        fTable = table;
        fAttachmentID = attachmentID;
    }

    /**
     * Get the details of the file that we are downloading.
     * 
     * @throws IOException
     *             if the instance reports a problem
     */
    private boolean init() throws IOException {

        InstanceSOAPClient isc = new InstanceSOAPClient(Instances.get().getPrimaryInstance(), "MIDServerFileProvider.do");
        Map params = new HashMap();
        params.put("operation", "open");
        params.put("table", fTable);
        params.put("attachment_id", fAttachmentID);
        Document doc = isc.request(params);

        if (isc.isError()) {
            String msg = isc.getErrorMsg();
            if (StringUtil.nil(msg)) {
                NodeList nodelist = doc.getElementsByTagName("faultstring");
                if (nodelist.getLength() > 0) {
                    // When the client gives no message, the text of the first SOAP faultstring
                    // element is used, and Unknown if there is none.
                    msg = nodelist.item(0).getFirstChild().getTextContent();
                } else {
                    msg = "Unknown";
                }
            }
            throw new IOException("Could not download file because: " + msg);
        }

        Element elem = XMLUtil.getElementByTagName(doc, "result");
        String code = elem.getAttribute("code");
        if (StringUtil.areNotEqual(code, "OK")) {
            throw new IOException("Could not download file because: " + code);
        }
        // Only the exact text true marks the content as gzip-compressed.
        fCompressed = StringUtil.areEqual(XMLUtil.getText(doc, "//result/compressed"), "true");
        fSizeBytes = StringUtil.parseInt(XMLUtil.getText(doc, "//result/size_bytes"));
        // created_time is later applied as the local file's modification time.
        fLastModified = StringUtil.parseLong(XMLUtil.getText(doc, "//result/created_time"));
        return true;
    }

    /**
     * Each call sends a fresh open request, and the caller owns and must close the returned
     * stream.
     */
    public InputStream getInputStream() throws IOException {

        // must init first to check to see how big it is and if it is compressed
        init();

        // provide an inputstream that reads the file attachment in small chunks
        InputStream is = new InstanceFileInputStream(fTable, fAttachmentID);

        // if it is compressed then set up a decompressing stream
        if (fCompressed) {
            is = new GZIPInputStream(is);
        }

        return is;
    }

    /**
     * Write a file downloaded in chunks, update the last modified date to match
     * the instance
     */
    @Override
    public boolean write(File destFile) {

        try {

            init();

            OutputStream dest = new FileOutputStream(destFile);
            BufferedOutputStream bos = new BufferedOutputStream(dest);

            InputStream is = new InstanceFileInputStream(fTable, fAttachmentID);

            byte[] buff = new byte[10000];
            int bytesWritten = 0;
            int lastLogged = 0;

            try {
                if (fCompressed) {
                    is = new GZIPInputStream(is);
                }

                boolean done = false;
                while (!done) {
                    int bytesRead = is.read(buff);
                    if (bytesRead < 0) {
                        done = true;
                        continue;
                    }
                    // got no data this time round
                    if (bytesRead == 0) {
                        // A zero-length read happens when a batch contained no chunks; the loop just
                        // asks again.
                        continue;
                    }
                    bos.write(buff, 0, bytesRead);
                    bytesWritten += bytesRead;

                    // Copying stops once the expected size is reached, without waiting for the
                    // instance to report EOF.
                    if (bytesWritten >= fSizeBytes) {
                        done = true;
                    }

                    // log progress every LOG_CHUNK bytes
                    if (lastLogged != (bytesWritten / LOG_CHUNK)) {
                        lastLogged = (bytesWritten / LOG_CHUNK);
                        fLogger.info("Downloaded " + (LOG_CHUNK * lastLogged) + " bytes to " + destFile.getAbsolutePath());
                    }
                }
            } finally {
                try {
                    bos.close();
                } finally {
                    is.close();
                }
            }

            // The time is applied even when the length check below fails.
            destFile.setLastModified(fLastModified);

            // Any total other than the expected size reports failure, but the written file is left
            // in place.
            if (bytesWritten == fSizeBytes) {
                return true;
            }
            fLogger.warn("File length is wrong - was " + bytesWritten + ", should have been " + fSizeBytes);
            return false;

        } catch (IOException e) {
            fLogger.error("Problem writing file", e);
        }
        return false;
    }
}
