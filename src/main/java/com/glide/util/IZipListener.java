/*
 * Asked by ZipUtil for each file of an archive whether the action (e.g. "unzip") may go ahead.
 */
package com.glide.util;

import java.io.File;

public interface IZipListener {
	boolean zipAction(String action, File file);
}
