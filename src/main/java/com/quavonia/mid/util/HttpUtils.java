/*
 * Parses raw header text into a map, reads a connection's body as text, probes a URL's status code
 * and builds a file downloader. getDownloader runs three private steps in order: it resolves a
 * relative path against the instance URL, applies the instance connection's basic-auth
 * credentials, then applies proxy settings read from Config. Each reading helper closes the stream
 * it opens, even when reading fails.
 */
package com.quavonia.mid.util;

import com.glide.communications.HTTPClient;
import com.glide.communications.HTTPDownloader;
import com.glide.io.HTTPFileWriter;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Config;
import com.quavonia.mid.services.config.IInstanceConnectionConfig;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class HttpUtils {


	
	/**
	 * Splits on \n only; trimming each line also strips a trailing \r. Name and value are split at
	 * the first colon, so "X: a:b" gives X → a:b. A line with no colon, or whose trimmed form ends
	 * in one (such as "Empty: "), is skipped, and a later duplicate name replaces the earlier one.
	 * Null or empty input gives an empty map.
	 */
	public static Map<String, String> splitHeaders(String headers) {
		Map<String, String> headersMap = new HashMap<>();
		
		if (StringUtils.isEmpty(headers))
			return headersMap;
		
		String [] lines = headers.split("\n");
		for (String line : lines) {
			line = line.trim();
			int i = line.indexOf(":");
			// Either no colon in string, or the colon is the last character
			if (i < 0 || i == line.length() - 1)
				continue;
			
			String headerName = line.substring(0, line.indexOf(":")).trim();
			String headerValue = line.substring(line.indexOf(":") + 1).trim();
			
			headersMap.put(headerName, headerValue);
		}
		
		return headersMap;
	}
	
	/**
	 * Disables caching and decodes one char at a time with the platform default charset. Only the
	 * raw stream is closed in the finally; errors from opening the connection propagate to the
	 * caller.
	 */
	public static String getContent(URL url) throws IOException {
		URLConnection uc = url.openConnection();  
		uc.setUseCaches(false);

		StringBuilder sb = new StringBuilder();
		
		InputStream raw = uc.getInputStream();
		try {
			InputStream buffer = new BufferedInputStream(raw);
			Reader r = new InputStreamReader(buffer);
			int c;
			while ((c = r.read()) != -1)
				sb.append((char) c);	  
		}  finally {
			raw.close();
		}
		
		return new String(sb);
	}
	
	/**
	 * Every line, the last one included, gets a trailing \n, so CRLF bodies come back with LF
	 * endings; an empty body gives an empty builder.
	 */
	public static StringBuilder readResponse(HttpURLConnection connection) throws IOException {
		InputStream inputStream = connection.getInputStream();

		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			StringBuilder response = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				response.append(line).append("\n");
			}
			return response;
		} finally {
			inputStream.close();
		}
		
	}
	
	/**
	 * Any failure is reported as 500 instead of being thrown, whether it is a malformed URL, a
	 * scheme whose connection is not an HttpURLConnection, or an I/O error.
	 */
	public static int getResponseCode(String url) {
		try {
			HttpURLConnection uc = (HttpURLConnection) (new URL(url)).openConnection();
			uc.setUseCaches(false);
			return uc.getResponseCode();
		} catch (Exception e) {
			return 500;
		}
	}
	
	private final static String DOWNLOAD_PROXY_LOG_MSG_FORMAT = "For %s, using proxy host=%s, port=%s, user=%s";
	private static final Logger fLogger = LoggerFactory.getLogger(HttpUtils.class);
	private final static Pattern URL_PATTERN_DOWNLOAD = Pattern.compile("^https?\\:\\/\\/.*\\/(.*)$");
	
	public static HTTPDownloader getDownloader(String url, String targetFilepath, String description) {
		String verifiedUrl = getUrlWithInstanceInformation(url);
		HTTPDownloader downloader = new HTTPDownloader(verifiedUrl, new HTTPFileWriter(targetFilepath));
		setupBasicAuth(downloader);
		setupProxy(downloader, description);
		return downloader;
	}

	private static void setupBasicAuth(HTTPClient client) {
		IInstanceConnectionConfig config = Config.get().getInstanceConnectionConfig();
		client.setBasicAuth(config.getUserName(), config.getUserPassword());
	}

	/**
	 * A path such as /dl/file.zip becomes the instance URL followed by that path, with no
	 * separator added. A lowercase http or https URL with a further slash after the host is
	 * returned unchanged; one with nothing after the host is prefixed too.
	 */
	private static String getUrlWithInstanceInformation(String url) {
		Matcher matcher = URL_PATTERN_DOWNLOAD.matcher(url);
		if (matcher.find())
			return url;

		String instanceUrl = Config.get().getInstanceConnectionConfig().getURL();
		return instanceUrl + url;
	}

	private static void setupProxy(HTTPClient client, String description) {
		String pHost = Config.get().getProperty(MIDConfigParameter.GLIDE_MID_AUTOUPGRADE_PROXY_HOST);
		int pPort = Config.get().getIntProperty(MIDConfigParameter.GLIDE_MID_AUTOUPGRADE_PROXY_PORT, 80);

		String pUser = Config.get().getProperty(MIDConfigParameter.GLIDE_MID_AUTOUPGRADE_PROXY_USER);
		String pPass = Config.get().getProperty(MIDConfigParameter.GLIDE_MID_AUTOUPGRADE_PROXY_PASSWORD);

		// The auto-upgrade proxy settings win. The general MID proxy settings are used only when
		// their host is empty and MID_UPGRADE_USE_PROXY is not turned off (it defaults to on). In
		// that case host, port, user and password are all replaced, and the port again defaults to
		// 80. If the host is still empty, no proxy is set.
		if (StringUtil.nil(pHost) && Config.get().getBooleanProperty(MIDConfigParameter.MID_UPGRADE_USE_PROXY, true)) {
			pHost = Config.get().getProperty(MIDConfigParameter.MID_PROXY_HOST);
			pPort = Config.get().getIntProperty(MIDConfigParameter.MID_PROXY_PORT, 80);

			pUser = Config.get().getProperty(MIDConfigParameter.MID_PROXY_USERNAME);
			pPass = Config.get().getProperty(MIDConfigParameter.MID_PROXY_PASSWORD);
		}

		if (StringUtil.notNil(pHost)) {
			// The log line names the user but not the password.
			String msg = String.format(DOWNLOAD_PROXY_LOG_MSG_FORMAT, description, pHost, pPort, pUser);
			fLogger.info(msg);
			client.setupProxy(pHost, pPort);
			client.setupProxyUsernamePassword(pUser, pPass);
		}
	}

}
