/*
 * Builds one data map per tracked file for discovery. Each entry that already carries content is
 * passed through unchanged. Every other entry gets its attributes looked up through the context's
 * command domain manager, and its size and last-modified time are stored in the map returned by
 * getData(). A TrackedFile is then created from the same properties to handle content and the
 * change-count limit. Any exception while handling one file is logged and only drops that file, so
 * the result can be shorter than the input list.
 */
package com.draritra.sw.commands;

import com.glide.util.CollectionUtil;
import com.glide.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.quavonia.mid.services.Config;
import com.draritra.sw.commands.arguments.TrackedFileCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CiDtoConstants;
import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.tracked_file.TrackedFile;
import com.draritra.sw.tracked_file.TrackedFileProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetTrackedFileCommand implements DiscoveryCommand<List<Map<String, Serializable>>, TrackedFileCommandArguments> {

    private static DiscoLog fLog = DiscoLog.getLogger(GetTrackedFileCommand.class);

    @Override
    public List<Map<String, Serializable>> execute(TrackedFileCommandArguments input) {
        ExecutionContext context = input.getContext();
        DiscoveryCommandDomainManager dcdm = context.getCommandManager();

        List<TrackedFileProperties> filesProperties = input.getTrackedFilesProperties();

        List<Map<String, Serializable>> result = Lists.newArrayList();

        for (TrackedFileProperties fileProperties : filesProperties) {
            try {
                Map<String, Serializable> fileData = fileProperties.getData();
                // A non-null "content" value means no lookup is needed, so the existing map is
                // added as is.
                if (fileData.get("content") != null) {
                    fLog.debugex(String.format("File %s is already populated with content, skipping", fileProperties));
                    result.add(fileData);
                    continue;
                }
                fLog.debugex(String.format("About to fetch file=%s", fileProperties));
                String filePath = fileProperties.getFilePath();
                List<Map<String, String>> fileInfo = dcdm.getFileInfo(filePath, context);
                fLog.debugex(String.format("File info: %s", fileInfo));

                // When the lookup gives null or an empty list, an empty attribute map is added so
                // the parsing below still runs and yields a size of 0 and an empty last-modified
                // value.
                if (CollectionUtil.isEmpty(fileInfo) || fileInfo.get(0) == null) {
                    fLog.debugex("No information was found for file " + filePath + ", will continue regardless");
                    if (fileInfo == null) {
                        fileInfo = Lists.newArrayList();
                    }
                    fileInfo.add(0, Maps.newHashMap());
                }

                Map<String, String> fileAttrs = fileInfo.get(0);
                fLog.debugex(String.format("File attributes: %s", fileAttrs));


                long fileSize = parseFileSize(fileAttrs);
                String lastModificationTime = parseLastModificationTime(fileAttrs);

                // The size is stored as decimal text, for example 1024 becomes "1024".
                fileData.put("file_size", String.valueOf(fileSize));
                fileData.put("last_modified", lastModificationTime);

                TrackedFile trackedFile = TrackedFile.create(fileProperties);

                // Content is handled before the change-count limit, and both calls work from the
                // same context passed to execute.
                trackedFile.handleFileContent(context);
                trackedFile.handleChangeCountLimit(context);
                result.add(fileData);


            } catch (Exception ex) {
                // The file is left out of the result and the loop moves on to the next file.
                fLog.debugex(String.format("An error has occured while getting file %s", fileProperties.getFilePath()), ex);
            }
        }
        return result;
    }

    /**
     * A missing or empty size attribute counts as 0, while non-numeric text throws
     * NumberFormatException and the caller skips that file.
     */
    private long parseFileSize(Map<String, String> fileAttrs) {
        String fileSizeStr = fileAttrs.get(CiDtoConstants.TRACKED_FILE_SIZE.getName());
        return StringUtil.nil(fileSizeStr) ? 0 : Long.parseLong(fileSizeStr);
    }

    /**
     * Returns an empty string when the attribute is absent. Otherwise the value is read as epoch
     * milliseconds and formatted with the configured date format, and the raw text is kept when
     * formatting fails, so "abc" comes back as "abc".
     */
    private String parseLastModificationTime(Map<String, String> fileAttrs) {
        String fileLmt = fileAttrs.get(CiDtoConstants.TRACKED_FILE_LMT.getName());
        if (fileLmt == null) {
            return "";
        }

        String formattedLmt = getFormattedLmt(fileLmt);
        return StringUtil.nil(formattedLmt) ? fileLmt : formattedLmt;
    }

    /**
     * Any failure, including text that Long.parseLong rejects, returns null so the caller falls
     * back to the raw value.
     */
    private String getFormattedLmt(String lastModificationTimestamp) {
        try {
            return Config.get()
                    .getDateFormat()
                    .format(new Date(Long.parseLong(lastModificationTimestamp)));
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public CommandType<List<Map<String, Serializable>>, TrackedFileCommandArguments> getCommandType() {
        return CommandType.GET_TRACKED_FILE;
    }

}
