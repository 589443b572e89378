/*
 * Shared base for caches kept in one table of the H2 file database. init(table) must run before
 * any other call. It stores the table name that every query concatenates, and registers a database
 * cleanup task that trims the table to the newest configured number of entries. Limits are read
 * from config properties, whose names subclasses may change, and fall back to 2000 entries and
 * 3600 when a value is missing or unparseable. put decides between the subclass insert and update
 * hooks by first looking the key up through get.
 */
package com.draritra.sw.cache;

import com.quavonia.mid.services.Config;
import com.draritra.sw.db.H2FileDatabase;
import com.draritra.sw.log.DiscoLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public abstract class H2CacheProviderAbstract<K,V extends Serializable> implements CacheProvider<K,V>{
  private static final String TABLE_CLEANUP = " table cleanup";
  protected final DiscoLog logger = DiscoLog.getLogger(getClass());
  public static final int DEFAULT_MAX_TIME = 3600;
  public static final int DEFAULT_MAX_ENTRIES = 2000;
  protected String fTable;

  protected void init(String table) {
    fTable = table;
    H2FileDatabase.get().addCleanupTask(fTable + TABLE_CLEANUP, this::cleanupOldEntries);
  }

  /**
   * clear all records older than the newest getMaxEntriesInCache() entries
   */
  protected void cleanupOldEntries() {
    // Example with a limit of 2000 and 2500 rows: offset 2000 picks the 2001st-newest timestamp,
    // and only rows strictly older are deleted, so rows sharing that timestamp survive. With 2000
    // rows or fewer, no row comes back and nothing is deleted.
    try (Connection con = H2FileDatabase.get().getConnection();
        Statement stmt = con.createStatement()) {
      //get the timestamp of the entry right after the newest getMaxEntriesInCache() entries
      try (ResultSet rs = stmt.executeQuery(
          "select " + getTimeKeyForCleanup() + " from " + fTable +
              " order by " + getTimeKeyForCleanup() + " desc " +
              "limit 1 " +
              "offset " + getMaxEntriesInCache())) {
        if (rs.next()) {
          Timestamp timestamp = rs.getTimestamp(1);
          // delete all records older than above timestamp
          try (PreparedStatement delstmt =
              con.prepareStatement("delete from " + fTable + " where " + getTimeKeyForCleanup() + " < ?")) {
            delstmt.setTimestamp(1, timestamp);
            delstmt.executeUpdate();
          }
        }
      }
    } catch (SQLException sqlException) {
      // Cleanup failures are only logged; the table is left as it was.
      getLogger().warn("Failed to do cleanup on "+fTable+" table in H2 cache", sqlException);
    }
  }

  /**
   * overridable time key field for table cleanup
   */
  protected abstract String getTimeKeyForCleanup();

  protected abstract void insertNewRecord(K key, V value);

  protected abstract void updateExistingValue(K key, V obj);

  @Override
  public int getMaxEntriesInCache() {
    int maxEntries = DEFAULT_MAX_ENTRIES;
    // The property is re-read on every call, so a config change takes effect at the next cleanup
    // or lookup without a restart.
    String maxEntriesInCache = Config.get().getProperty(getMaxEntriesProperty());
    if (maxEntriesInCache != null) {
      try {
        maxEntries = Integer.parseInt(maxEntriesInCache);
      } catch (NumberFormatException e) {
        logger.warn("wrong value for " + getMaxEntriesProperty() + ". returning default value " +
            DEFAULT_MAX_ENTRIES, e);
      }
    }
    return maxEntries;
  }

  @Override
  public int getMaxTimeInCache() {
    int maxTime = DEFAULT_MAX_TIME;
    String maxTimeInCache = Config.get().getProperty(getMaxTimeProperty());
    if (maxTimeInCache != null) {
      try {
        maxTime = Integer.parseInt(maxTimeInCache);
      } catch (NumberFormatException e) {
        logger.warn("wrong value for " + getMaxTimeProperty() + ". returning default value " +
            DEFAULT_MAX_TIME, e);
      }
    }
    return maxTime;
  }

  protected String getMaxEntriesProperty() {
    return "mid.sa.max_command_results_in_cache";
  }

  protected String getMaxTimeProperty() {
    return "mid.sa.max_time_in_cache";
  }

  @Override
  public int getSize() {
    try (Connection connection = H2FileDatabase.get().getConnection();
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("select count(*) from " + fTable);)
    {
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (SQLException sqlException) {
      getLogger().warn("error reading size", sqlException);
    }
    // -1 signals that the count could not be read, which keeps it apart from an empty table's 0.
    return -1;
  }

  @Override
  public void put(K key, V value) {
    try {
      // Any value that get still returns for the key sends the write to the update hook.
      // Exceptions from either the lookup or the write are logged and swallowed, so the caller
      // gets no exception.
      V existingValue = get(key);
      if (existingValue == null) {
        insertNewRecord(key, value);
      } else {
        updateExistingValue(key, value);
      }
    } catch (Exception e) {
      getLogger().warn("Failed to insert record to cache", e);
    }
  }

  @Override
  public void clear() {
    try (Connection connection = H2FileDatabase.get().getConnection();
        PreparedStatement ps = connection.prepareStatement("delete from " + fTable)) {
      // The deleted-row count is logged so a clear can be confirmed from the logs.
      int count = ps.executeUpdate();
      getLogger().info(count + " cache entries were deleted from " + fTable + " table");
    } catch (SQLException sqlException) {
      getLogger().warn("error deleting values from " + fTable + " table in H2 cache", sqlException);
    }
  }

  protected DiscoLog getLogger() {
    return logger;
  }
}
