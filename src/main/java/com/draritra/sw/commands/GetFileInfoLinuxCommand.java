/*
 * Lists a directory's regular files, or describes one regular file, on a UNIX-family host by
 * running ls -l over SSH, turning each line into a map of owner, size and full path, then adding
 * each file's last modification time from the command manager. execute normalizes and
 * single-quotes the path and tries a plain listing first; when that prints nothing,
 * getResponseFromLink follows a symlink chain and rewrites the final target back to the requested
 * path. parse builds the maps through a CommandResultTable, and execute then prefixes bare names
 * with the requested directory.
 */
package com.draritra.sw.commands;

import com.glide.util.CollectionUtil;
import com.glide.util.Log;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.arguments.SingleStringCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CiDtoConstants;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;
import com.draritra.sw.providers.SSHProvider;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This command is used to list the files of a directory,
 * or the information of a single file, over SSH.
 *
 */
@CommandMetaData(applyToOsFamily = "UNIX", applyToOsType = { "LINUX", "AIX", "SOLARIS", "SOLARIS_X86" }, order = 1)
public class GetFileInfoLinuxCommand extends SshCommand<List<Map<String, String>>, SingleStringCommandArguments>
{

    // Matches one ls -l line: ten permission characters with an optional marker, a link count,
    // owner, a group word, size, the time text up to its last digit and the name, giving four
    // capture groups for the four headerNames.
    private static final String rowRegex = "^[lrwxdsStT\\-]{10}[.+@]?\\s+\\d+\\s+(\\S+)\\s+\\S+\\s+(\\d+)\\s+(.+\\d)\\s+(.+)";
    private static final String lineSeparator = "\n";
    private static final String[] headerNames = { CiDtoConstants.TRACKED_FILE_OWNER.getName(), CiDtoConstants.TRACKED_FILE_SIZE.getName(), "TIME", CiDtoConstants.TRACKED_FILE_FILE_PATH.getName() };

    @Override
    public List<Map<String, String>> execute(SingleStringCommandArguments input)
    {
        ExecutionContext context = input.getContext();
        DiscoveryCommandDomainManager dcdm = context.getCommandManager();

        String origFilePath = input.getValue();
        // Drops one trailing slash unless the path is just the root: /etc/ becomes /etc while /
        // stays /, so later joins give /etc/hosts rather than /etc//hosts.
        if (origFilePath.endsWith("/") && origFilePath.length() > 1)
            origFilePath = origFilePath.substring(0,origFilePath.length()-1);

        String filePath = origFilePath;

        // Unquoted paths are trimmed; a path wrapped in double quotes has them stripped, so
        // "/opt/my app" becomes /opt/my app; other forms with quotes pass through unchanged.
        if (!filePath.contains("\""))
        {
            filePath = filePath.trim();
            filePath = filePath.replaceAll("^\\s+", "");
        }
        else if (filePath.length() > 1 && filePath.startsWith("\"") && filePath.endsWith("\""))
        {
            filePath = filePath.substring(1, filePath.length() - 1);
        }
        origFilePath = filePath;
        filePath = shellQuote(filePath);

        SSHProvider ssh = getSSHProvider(context);
        // Returns null, not an empty list, when no SSH provider is available.
        if (ssh == null) {
            return null;
        }

        List<Map<String, String>> result = Lists.newArrayList();

        // grep ^- keeps only lines for regular files, so directories and symlinks are dropped
        // here.
        String response = ssh.execSuperUser("ls -l " + filePath + " | grep  \\^-");

        // An empty listing may mean the path is a symlink, so the link chain is followed instead.
        if (StringUtil.nil(response)) {
            response = getResponseFromLink(filePath, origFilePath, ssh);
        }

        result = parse(response);

        // fill in rest of the fields
        for (Map<String, String> fileAttrs : result) {
            // A directory listing yields bare names that differ from origFilePath and get
            // prefixed, so /etc plus hosts gives /etc/hosts; a single-file listing reports the
            // path itself and is kept.
            String fp = !origFilePath.equals(fileAttrs.get(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName())) ?
                    origFilePath + "/" + fileAttrs.get(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName()) : origFilePath;
            fileAttrs.put(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName(), fp);
            // add lmt
            Long lmt = dcdm.getFileLastModificationTime(fp, context);
            // The not-found sentinel from DiscoveryCommandDomainManagerImpl becomes an empty
            // string.
            fileAttrs.put(CiDtoConstants.TRACKED_FILE_LMT.getName(),
                    DiscoveryCommandDomainManagerImpl.LAST_MODIFICATION_TIME_NOT_FOUND.equals(lmt) ? "" : lmt.toString());
        }

        if (CollectionUtil.isEmpty(result)) {
            Log.debug("file path " + filePath + " has no files");
        }

        return result;
    }

    private String getResponseFromLink(String filePath, String origFilePath, SSHProvider ssh) {
        // follows the link chain in case it's a link
        String curFilePath = filePath;
        String curShellPath = filePath;

        final String longestLinkChainLengthProp = Config.get().getProperty("mid.sa.longest_link_chain_length");
        // Defaults to 10 hops when the property is unset; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int longestLinkChainLength = StringUtil.nil(longestLinkChainLengthProp) ? 10 : Integer.parseInt(longestLinkChainLengthProp);

        String response;
        for (int i = 0; i < longestLinkChainLength; i++) {
            // grep ^l keeps only symlink lines; the loop stops when the current path is not a link
            // or its line has no arrow.
            response = ssh.execSuperUser("ls -l " + curShellPath + " | grep \\^l");
            if (!StringUtil.notNil(response))
                break;
            int idx = response.lastIndexOf("->");
            if (idx <= 0)
                break;
            // Skips the arrow and the space after it, so a line ending in -> java-11 yields
            // java-11.
            curFilePath = response.substring(idx + 3);

            // A target with no slash is resolved against the parent of the original path, not of
            // the current link, so /usr/bin/java pointing to java-11 gives /usr/bin/java-11.
            if (curFilePath.indexOf("/") < 0)
                curFilePath = new File(origFilePath).getParent() + "/" + curFilePath;
            curShellPath = shellQuote(curFilePath);
        }
        // support names with spaces and other special characters in path
        String pathForLsCommand = curShellPath;
        // now get file info
        String res = ssh.execSuperUser("ls -l " + pathForLsCommand + " | grep \\^-");
        // Putting the requested path in place of the final target makes parse and execute report
        // the link's path, not the target's.
        return res.replace(curFilePath, origFilePath);
    }

    // Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
    // it literally: it's becomes 'it'\''s'.
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private List<Map<String, String>> parse(String response) {
        List<Map<String, String>> result = Lists.newArrayList();
        CommandResultTable table = new CommandResultTableImpl(headerNames, lineSeparator);
        // A non-empty sa.mid.get_file_info_linux.regex replaces rowRegex for this parse.
        String customRegex = Config.get().getProperty("sa.mid.get_file_info_linux.regex");
        table.parseText(response, StringUtil.nil(customRegex) ? rowRegex : customRegex);

        // one map for each listed file
        for (ObjectReference row : table.getRows()) {
            // TIME is captured but never copied into the map; execute adds the modification time
            // separately.
            String owner = (String)row.getFieldValue(CiDtoConstants.TRACKED_FILE_OWNER.getName());
            String size = (String)row.getFieldValue(CiDtoConstants.TRACKED_FILE_SIZE.getName());
            String fp = (String)row.getFieldValue(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName());

            Map<String, String> map = Maps.newHashMap();
            map.put(CiDtoConstants.TRACKED_FILE_OWNER.getName(), owner);
            map.put(CiDtoConstants.TRACKED_FILE_SIZE.getName(), size);
            map.put(CiDtoConstants.TRACKED_FILE_FILE_PATH.getName(), fp);

            result.add(map);
        }
        return result;
    }

    @Override
    public CommandType<List<Map<String, String>>, SingleStringCommandArguments> getCommandType() {
        return CommandType.GET_FILE_INFO;
    }

}
