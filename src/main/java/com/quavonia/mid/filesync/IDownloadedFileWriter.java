/*
 * Writes one file fetched from the instance to a local file (and sets its modification time to
 * the instance's); returns false when the download failed.
 */
package com.quavonia.mid.filesync;

import java.io.File;

public interface IDownloadedFileWriter {

	boolean write(File destFile);
}
