/*
 * Serves one HTTP GET on an accepted socket with a local file (SendFile). With a forced file, that
 * file is sent whatever path is asked for; otherwise the requested path is served from the working
 * directory. Missing files, and paths that lead out of that directory, get 404.
 */
package com.glide.communications;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class HTTPRequestHandler implements Runnable {
	private final Socket fSocket;
	private String fForceFile;

	public HTTPRequestHandler(Socket socket) {
		fSocket = socket;
	}

	public void setForceFile(String fileName) {
		fForceFile = fileName;
	}

	public void run() {
		try (Socket s = fSocket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// headers are not needed
			}
			String path = null;
			if (requestLine != null) {
				String[] parts = requestLine.split(" ");
				if (parts.length > 1)
					path = java.net.URLDecoder.decode(parts[1], "UTF-8");
			}
			File root = new File(".").getCanonicalFile();
			File file = fForceFile != null ? new File(fForceFile) : (path == null ? null : new File(root, path).getCanonicalFile());
			if (fForceFile == null && file != null && !file.toPath().startsWith(root.toPath()))
				file = null;
			OutputStream out = s.getOutputStream();
			if (file == null || !file.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			} else {
				String head = "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
						+ file.length() + "\r\nContent-Disposition: attachment; filename=\"" + file.getName() + "\"\r\n\r\n";
				out.write(head.getBytes(StandardCharsets.ISO_8859_1));
				try (InputStream fin = new FileInputStream(file)) {
					IOUtils.copy(fin, out);
				}
			}
			out.flush();
		} catch (IOException e) {
			System.err.println("HTTPRequestHandler: " + e.getMessage());
		}
	}
}
