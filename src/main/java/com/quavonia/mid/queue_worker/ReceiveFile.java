/*
 * Downloads the URL in the "name" parameter to the path in the "output" parameter. The outcome is
 * recorded as attributes on a new result element.
 */
package com.quavonia.mid.queue_worker;

import com.glide.communications.HTTPDownloader;
import com.glide.io.HTTPFileWriter;
import com.glide.util.StringUtil;

import java.io.File;
import java.util.Map;

/**
 * Takes a source URL and downloads it to a local file
 */
public class ReceiveFile extends AWorker {
	private String fURL;

	/**
	 * Standard constructor -- called to start worker.
	 */
	public ReceiveFile(Map<String, String> parameters) {
		super(parameters);
	}

	/**
	 * Do the work
	 */
	@Override
	public void process() {
		fURL = getParameter("name");
		fOutput = getParameter("output");

		setCurrent(newResult());

		// The result is made current first, so the error attribute lands on it.
		if (StringUtil.nil(fURL) || StringUtil.nil(fOutput)) {
			setAttribute("error_string", "Invalid parameters");
			return;
		}

		File outputFile = new File(fOutput);
		if (outputFile.exists() && outputFile.isDirectory()) {
			String path = fURL.replaceAll("[?#].*$", "").replaceAll("/+$", "");
			fOutput += path.substring(path.lastIndexOf("/"));
		}

		HTTPDownloader downloader = new HTTPDownloader(fURL, new HTTPFileWriter(fOutput));
		if (downloader.download()) {
			setAttribute("downloaded", "true");
		} else {
			setAttribute("error_string", "Unable to download");
		}
	}
}
