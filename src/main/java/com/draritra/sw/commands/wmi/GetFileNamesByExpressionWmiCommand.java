/*
 * Resolves a Windows file expression to the list of matching full paths, using the WMI provider
 * from the execution context. An expression with a '*' becomes a recursive dir listing piped
 * through a case-insensitive findstr regex. A plain path that contains a backslash is confirmed
 * through the file cache or a WMI CIM_LogicalFile query. A bare name is searched for recursively
 * with dir and findstr. Listings of UNC paths are tried through the shared-drive helper first, and
 * output lines are checked again in Java when the findstr pattern had to be shortened.
 */
package com.draritra.sw.commands.wmi;

import com.glide.util.RegexUtil;
import com.draritra.sw.cache.CacheProvider;
import com.draritra.sw.cache.FileCacheEntry;
import com.draritra.sw.cache.FileCacheProviderFactory;
import com.draritra.sw.cache.FileCacheValue;
import com.draritra.sw.commands.CommandMetaData;
import com.draritra.sw.commands.CommandType;
import com.draritra.sw.commands.arguments.SingleStringCommandArguments;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.exception.CategorizedException;
import com.draritra.sw.exception.ValidationException;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.FileUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

@CommandMetaData(applyToOsFamily = "WINDOWS", order = 0)
public class GetFileNamesByExpressionWmiCommand extends WmiCommand<List<String>, SingleStringCommandArguments>{

	/**
	 * Used only when the built command lists a path starting with two backslashes.
	 */
	private SharedDriveHelper sharedDriveHelper = new SharedDriveHelperImpl();
	private static DiscoLog logger = DiscoLog.getLogger(GetFileNamesByExpressionWmiCommand.class);

	@Override
	public List<String> execute(final SingleStringCommandArguments input) {

		String expression = input.getValue();
		if (expression == null || expression.isEmpty()) {
			throw new ValidationException("Input value to GetFileNamesByExpressionWmiCommand cannot be empty.");
		}
		// The expression is placed inside double quotes in the dir command and in the WQL query.
		if (containsInvalidPathChars(expression)) {
			throw new ValidationException("Input value to GetFileNamesByExpressionWmiCommand contains characters that are not allowed in a Windows path.");
		}
		
		// Collapses '..' segments before the split, e.g. C:\a\b\..\*.log becomes C:\a\*.log.
		if (expression.contains("..")) {
			expression = getPath(expression);
		}
		String cmd = "dir ";
		String findStr = "";
		String validFindStr = "";
		// Splits at the first '*' only, so split[1] keeps any later wildcards and becomes the
		// findstr pattern.
		String[] split = expression.split("\\*", 2);
		boolean asterixInFileName = false;
		boolean escapedRegex = true;
		String fileExpression = "";
		if (split.length > 1) {
			fileExpression = FileUtil.normalizeWindowsFilePath(split[0]);
			int asterixIdx = expression.indexOf("*");
			int lastSlashIdx = expression.lastIndexOf("\\");
			
			String prefix = "";
			// Example: in C:\dir\ab*.log the last backslash (index 6) comes before the '*' (index
			// 9), so the prefix is '<ab*', the listed folder is C:\dir and the pattern ends up as
			// \<ab.*.log$. With no backslash, lastSlashIdx is -1 and fileExpression becomes empty.
			if (lastSlashIdx <= asterixIdx){
				//this means * is in the filename or in the folder or after a folder
				prefix = "<" + expression.substring(lastSlashIdx + 1, asterixIdx) + "*";
				if (lastSlashIdx >= 0){
					fileExpression = fileExpression.substring(0, lastSlashIdx);	
				}
				else{
					fileExpression = "";
				}
			
				asterixInFileName = true;
			}

			// Tells the later check that validFindStr is not regex-escaped yet, so it must be
			// escaped before matching.
			escapedRegex = false;
			findStr = prefix + split[1] + "$";
			validFindStr = getValidFindStr(findStr);
			// escape the regular expression
			String escapedFindStr = escapeFindstr(validFindStr);
			if (asterixInFileName){
				escapedFindStr = "\\" + escapedFindStr;
				escapedFindStr = escapedFindStr.replace("*", ".*");
			}
			// /s /b makes dir print bare full paths recursively; /I /R makes findstr match the
			// pattern as a case-insensitive regex.
			cmd += "\"" + fileExpression + "\" /s /b | findstr /I /R /C:\"" + escapedFindStr + "\"";
	
		} else {
			expression = FileUtil.normalizeWindowsFilePath(expression);
			if (expression.contains("\\")) {
				// check the file cache
				CacheProvider<FileCacheEntry, FileCacheValue> fileCache = FileCacheProviderFactory.get().create();
				// A cache hit on (management IP, path) returns the path unchanged, with no remote
				// call.
				if (fileCache.get(new FileCacheEntry(input.getContext().getManagementIP(), expression)) != null) {
					return Arrays.asList(expression);
				}
				// Paths that start with a backslash, such as UNC paths, are returned without
				// checking that they exist.
				if (expression.startsWith("\\")) {
					return Arrays.asList(expression);
				}

				String filePath = calcFilePath(expression);
				// WQL needs doubled backslashes, which calcFilePath supplies.
				String query = "SELECT Name from CIM_LogicalFile WHERE Name=\"" + filePath + "\"";
				CommandResultTable result = getWmiProvider(input.getContext()).executeQuery(query);
				if (result != null && !result.isEmpty()) {
					return Arrays.asList(expression);
				}

				return Collections.emptyList();
			}
			findStr = RegexUtil.escapeRegex(expression) + "$";
			validFindStr = getValidFindStr(findStr);
			// For a bare name, dir searches for it recursively and findstr keeps the lines that
			// end with the escaped name.
			cmd += "\"" + expression + "\" /s/b | " + getWindowsDir() + "findstr /I /R /C:\"" + validFindStr + "\"";
		}

		String response = null;
		// Only dir targets starting with two backslashes go to the shared-drive helper; a
		// CategorizedException falls back to running the same command through WMI.
		if (cmd.startsWith("dir \"\\\\")) {
			try {
				response = sharedDriveHelper.runDirCommandOnSharedDrive(cmd, input.getContext());
			} catch (CategorizedException ce) {
				logger.debug("Failed to run dir command on shared folder by going to the remote machine hosting the shared drive. Fall back to regular dir command", ce);
				response = getWmiProvider(input.getContext()).executeCommand(cmd);
			}
		}
		else {
			response = getWmiProvider(input.getContext()).executeCommand(cmd);
		}

		if (response == null || response.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> list = Arrays.asList(response.split("\r\n"));
		List<String> filtered = new ArrayList<>();
		// When getValidFindStr shortened the pattern, each line is checked again with
		// String.matches against '.*' plus the kept suffix without its trailing '$'.
		boolean findStrTrunctated = !findStr.equals(validFindStr);
		for (String fileName : list) {
			if (fileName.equals("File Not Found")) {
				continue;
			}
			if (findStrTrunctated) {
				String matchString = "";
				if (escapedRegex) {
					matchString = ".*" + validFindStr.substring(0, validFindStr.length() - 1) + "$";
				}
				else {
					matchString = ".*" + RegexUtil.escapeRegex(validFindStr.substring(0, validFindStr.length() - 1)) + "$";
				}
				if (!fileName.matches(matchString)) {
					continue;
				}
			}
			
			// dir /s also lists subfolders, so with a wildcard in the file name a line is kept
			// only if nothing but a name follows the folder and its separator.
			if (asterixInFileName && fileExpression.length() > 0){
				// strip the "fileExpression" prefix from the file name
				String relFileName = fileName.substring(fileExpression.length() +1);
				//if there is still a "\" in it, then it cannot be a match
				if (relFileName.indexOf("\\") >= 0) continue;
			}

			filtered.add(fileName.trim());
		}

		return filtered;


	}

	/**
	 * Uses a stack: each '..' pops the previous segment, unless the stack is empty or its top is
	 * '..', in which case the '..' is kept. For example, C:\a\b\..\c becomes C:\a\c, and ..\..\a
	 * stays as it is.
	 */
	public String getPath(String path) {
		String result = "";
		path = FileUtil.normalizeWindowsFilePath(path);
		String arr[]=path.split("\\\\");
		Stack<String> s=new Stack<String>();

		for(int i=0; i<arr.length; i++){
			if(arr[i].equals("..") && !s.isEmpty() && !s.peek().equals("..")){
				s.pop();
			}
			else{
				s.add(arr[i]);
			}
		}
		result = String.join("\\", s);
		return result;
	}

	/**
	 * Windows paths can contain neither double quotes nor control characters
	 */
	private boolean containsInvalidPathChars(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c < 0x20) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A pattern longer than 127 characters keeps only the text after its last backslash, or
	 * otherwise its last 125 characters. Callers end the pattern with '$', so that anchor
	 * survives.
	 */
	private String getValidFindStr(String findStr) {
	// find string must not be longer than 127 chars
		String validFindStr;
		if (findStr.length() > 127) {
			if (findStr.contains("\\")) {
				validFindStr = findStr.substring(findStr.lastIndexOf("\\") + 1);
			} else {
				validFindStr = findStr.substring(findStr.length() - 125);
			}
		} else {
			validFindStr = findStr;
		}
		return validFindStr;
	}

	@Override
	public CommandType<List<String>, SingleStringCommandArguments> getCommandType() {
		return CommandType.GET_FILE_NAMES_BY_EXPRESSION;
	}

	/**
	 *
	 * Converts value to double backslash (WMI format), for example:
	 * c:\program files\java should be represented as c:\\program files\\java
	 *
	 * Translates the "/" slash to \\
	 *
	 * In case there is already a double backslash in the string, it won't be
	 * replaced with a quad form but left as is.
	 *
	 * @param value
	 *            Original path with unknown slash format
	 * @return Path in double format
	 */
	private String calcFilePath(String value) {

		// replace all \ with \\
		// except when it's \\
		value = value.replaceAll("(?<!\\\\)\\\\(?!\\\\)", "\\\\\\\\");

		// replace all // with /
		value = value.replace("//", "/");

		// replace / with \\
		value = value.replace("/", "\\\\");

		if (value.startsWith("\\") && !value.startsWith("\\\\")) {
			value = "\\" + value;
		}

		// Example: C:\dir/sub becomes C:\\dir\\sub, and an already doubled C:\\dir is left as is.
		return value;

	}
	/**
	 * doubles every single backslash in a string; existing double backslashes are left as is
	 * @param findStr
	 * @return
	 */
	private String escapeFindstr(String findStr) {
		// Example: a\b becomes a\\b. Runs of two or more backslashes stay as they are, since each
		// of them has a backslash neighbour.
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<findStr.length();i++){
			sb.append(findStr.charAt(i));
			if (findStr.charAt(i)=='\\'){
				if (!((i + 1 < findStr.length() && findStr.charAt(i + 1) == '\\') || (i - 1 >= 0 && findStr.charAt(i - 1) == '\\'))) {
					sb.append('\\');
				}
			}
		}

		return sb.toString();
	}
}
