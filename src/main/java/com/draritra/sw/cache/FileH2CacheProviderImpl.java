/*
 * File content cache in the H2 table FILE_CACHE, keyed by host and path.
 */
package com.draritra.sw.cache;

import com.draritra.sw.db.H2FileDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class FileH2CacheProviderImpl extends H2CacheProviderAbstract<FileCacheEntry, FileCacheValue> {

    public FileH2CacheProviderImpl() {
        super.init("FILE_CACHE");
    }

    @Override
    public FileCacheValue get(FileCacheEntry key) {
        return getEntryNotOlderThan(key, getMaxTimeInCache());
    }

    /** The entry when it was stored within the given number of seconds (-1: any age). */
    @Override
    public FileCacheValue getEntryNotOlderThan(FileCacheEntry key, int seconds) {
        try (Connection con = H2FileDatabase.get().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "select CONTENT, LAST_MODIFICATION_TIME, INSERT_TIME from FILE_CACHE where IP=? and FILE_PATH=?")) {
            ps.setString(1, key.getIp());
            ps.setString(2, key.getFilePath());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return null;
                if (seconds != -1 && System.currentTimeMillis() - rs.getTimestamp(3).getTime() > seconds * 1000L) {
                    remove(key);
                    return null;
                }
                long lmt = rs.getLong(2);
                return new FileCacheValue(rs.wasNull() ? null : Long.valueOf(lmt), rs.getString(1));
            }
        } catch (SQLException e) {
            logger.warn("error reading FILE_CACHE table in H2 cache", e);
            return null;
        }
    }

    @Override
    protected void insertNewRecord(FileCacheEntry key, FileCacheValue value) {
        execute("insert into FILE_CACHE (CONTENT, LAST_MODIFICATION_TIME, INSERT_TIME, IP, FILE_PATH) values (?, ?, current_timestamp(), ?, ?)", key, value);
    }

    @Override
    protected void updateExistingValue(FileCacheEntry key, FileCacheValue value) {
        execute("update FILE_CACHE set CONTENT=?, LAST_MODIFICATION_TIME=?, INSERT_TIME=current_timestamp() where IP=? and FILE_PATH=?", key, value);
    }

    private void execute(String sql, FileCacheEntry key, FileCacheValue value) {
        try (Connection con = H2FileDatabase.get().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, value.getContent());
            ps.setObject(2, value.getLastMofificationTime());
            ps.setString(3, key.getIp());
            ps.setString(4, key.getFilePath());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warn("failed writing FILE_CACHE table in H2 cache", e);
        }
    }

    @Override
    public void remove(FileCacheEntry key) {
        try (Connection con = H2FileDatabase.get().getConnection();
                PreparedStatement ps = con.prepareStatement("delete from FILE_CACHE where IP=? and FILE_PATH=?")) {
            ps.setString(1, key.getIp());
            ps.setString(2, key.getFilePath());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.warn("failed deleting from FILE_CACHE table in H2 cache", e);
        }
    }

    @Override
    protected String getTimeKeyForCleanup() {
        return "INSERT_TIME";
    }

    @Override
    protected String getMaxEntriesProperty() {
        return "mid.sa.max_files_in_cache";
    }

    @Override
    public String buildArgsKey(Object[] args) {
        return Arrays.toString(args);
    }
}
