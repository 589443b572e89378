/*
 * Mirrors the discovery definition (NDL) files kept on the instance (discovery_ndl_file) into
 * work/ndl; the files are stored in a record field rather than as attachments.
 */
package com.quavonia.mid.filesync;

public class NdlFileSyncer extends AFileSyncer {

	public NdlFileSyncer() {
		super("discovery_ndl_file", "work/ndl", ESyncerMode.RECONCILING);
		fDownloadAttachments = false;
		fFieldName = "content";
	}
}
