/*
 * Sets the attributes of one remote path over SFTP. init reads the path and builds a
 * FileAttributes from whichever attribute parameters are present. An executor then applies it
 * through the SFTP client and reports completion as text. executeRawCommand drives this order, so
 * the attributes exist before the executor runs.
 */
package com.quavonia.mid.pipeline.command;

import com.glide.util.StringUtil;
import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.InvalidCommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.commons.ConfigParameters;
import com.draritra.core_automation_common.pipeline.command.SFTPSetStatsCommand;
import com.draritra.ssh.api.SFTPClient;
import com.draritra.ssh.api.jobs.sftp.FileAttributes;

import java.io.IOException;

public class SFTPSetStatsCommandImpl extends SFTPSetStatsCommand {

    private String fPath;
    private FileAttributes fAttributes;

    public SFTPSetStatsCommandImpl() {

    }

    /**
     * Must run before the executor is created, because executeCommand reads fPath and fAttributes
     * from this instance.
     */
    private void init() throws InvalidCommandException, AutomationIOException {
        fPath = fParameters.get("path");
        setAttributes();
    }

    public String executeRawCommand() throws AutomationIOException,
            CommandException, AutomationAuthenticationException,
            UnknownException {
        init();
        ASftpExecutor exe = new SetStatsCommandExecutor(fParameters);
        return exe.execute();
    }

    /**
     * Only non-empty parameters are applied, so any attribute left out stays unset on the object.
     * Paired values go together: a uid without a gid, or an atime without an mtime, leaves that
     * whole pair unset.
     */
    private void setAttributes(){
        fAttributes = new FileAttributes();

        if(StringUtil.notNil(fParameters.getParameter("attribute_uid"))
                && StringUtil.notNil(fParameters.getParameter("attribute_gid")))
        {
            fAttributes.setIDs(fParameters.getIntParameter("attribute_uid"), fParameters.getIntParameter("attribute_gid"));
        }

        if(StringUtil.notNil(fParameters.getParameter("attribute_permissions")))
        {
            fAttributes.setPermissions(fParameters.getIntParameter("attribute_permissions"));
        }

        if(StringUtil.notNil(fParameters.getParameter("attribute_size")))
        {
            fAttributes.setSize(fParameters.getLongParameter("attribute_size"));
        }

        if(StringUtil.notNil(fParameters.getParameter("attribute_atime")) && StringUtil.notNil(fParameters.getParameter("attribute_mtime")))
        {
            fAttributes.setTimes(fParameters.getIntParameter("attribute_atime"), fParameters.getIntParameter("attribute_mtime"));
        }
    }

    private FileAttributes getAttributes(){
        return fAttributes;
    }

    private class SetStatsCommandExecutor extends ASftpExecutor {

        protected SetStatsCommandExecutor(ConfigParameters parameters) {
            super(parameters);
        }

        @Override
        protected String executeCommand(SFTPClient client)
                throws CommandException, AutomationIOException,
                AutomationAuthenticationException, UnknownException,
                IOException {
            client.setStats(fPath, getAttributes());
            // The reply is fixed text plus the path, and it is returned only after setStats
            // returns without throwing.
            return "Set stats " + fPath + " complete";
        }

    }
}
