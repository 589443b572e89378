/*
 * Mirrors the files uploaded for service mapping on the instance (sa_uploaded_file) into
 * work/sa_uploaded_files.
 */
package com.quavonia.mid.filesync;

public class SaUploadedFileSyncer extends AFileSyncer {

	public SaUploadedFileSyncer() {
		super("sa_uploaded_file", "work/sa_uploaded_files", ESyncerMode.RECONCILING);
	}
}
