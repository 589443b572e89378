/*
 * SFTPClient on one JSch sftp channel, opened when the client is made; close releases it.
 */
package com.draritra.ssh.api;

import com.draritra.ssh.api.jobs.sftp.FileAttributes;
import com.draritra.ssh.api.jobs.sftp.RemoteFileInfo;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class JschSFTPClient implements SFTPClient {
    private final ChannelSftp fChannel;

    JschSFTPClient(Session session) throws IOException {
        ChannelSftp channel = null;
        try {
            channel = (ChannelSftp) SSHEngine.openChannel(session, "sftp");
            channel.connect();
        } catch (JSchException e) {
            SSHEngine.closeChannel(channel);
            throw new IOException(e.getMessage(), e);
        }
        fChannel = channel;
    }

    @Override
    public List<RemoteFileInfo> listDir(String path) throws IOException {
        List<RemoteFileInfo> list = new ArrayList<RemoteFileInfo>();
        try {
            for (ChannelSftp.LsEntry e : fChannel.ls(path)) {
                SftpATTRS a = e.getAttrs();
                FileAttributes attrs = new FileAttributes();
                attrs.setPermissions(a.getPermissions());
                attrs.setIDs(a.getUId(), a.getGId());
                attrs.setSize(a.getSize());
                attrs.setTimes(a.getATime(), a.getMTime());
                list.add(new RemoteFileInfo(e.getFilename(), e.getLongname(), attrs));
            }
        } catch (SftpException e) {
            throw new IOException("SFTP list of " + path + " failed: " + e.getMessage(), e);
        }
        return list;
    }

    @Override
    public void setStats(String path, FileAttributes attributes) throws IOException {
        SftpATTRS a = new SftpATTRS();
        if (attributes.hasPermissions())
            a.setPERMISSIONS(attributes.getPermissions());
        if (attributes.hasIDs())
            a.setUIDGID(attributes.getUID(), attributes.getGID());
        if (attributes.hasSize())
            a.setSIZE(attributes.getSize());
        if (attributes.hasTimes())
            a.setACMODTIME(attributes.getATimeSecs(), attributes.getMTimeSecs());
        try {
            fChannel.setStat(path, a);
        } catch (SftpException e) {
            throw new IOException("SFTP set stats of " + path + " failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        SSHEngine.closeChannel(fChannel);
    }
}
