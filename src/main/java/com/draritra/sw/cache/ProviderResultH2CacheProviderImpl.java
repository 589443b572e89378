/*
 * Caches command results in the H2 table COMMAND_RESULTS, with each row keyed by seven string
 * columns taken from a ProviderResultCacheEntry. Reads go through getEntryNotOlderThan, which
 * fetches the row through getImpl, records the hit in the table, and then drops the row if its
 * result is older than the allowed age. put checks the current row count against a maximum before
 * handing the value to the superclass. Rows are purged by key, by pattern, or by age in
 * cleanupOldEntries. Every operation opens its own connection from H2FileDatabase and logs
 * SQLExceptions instead of throwing them.
 */
package com.draritra.sw.cache;

import com.quavonia.mid.probe.util.CacheUtils;
import com.draritra.sw.db.H2FileDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * H2 backed cache of command results. The {@link ResultSet} is parsed before the {@link PreparedStatement} is closed.
 */
public class ProviderResultH2CacheProviderImpl extends H2CacheProviderAbstract<ProviderResultCacheEntry, ProviderResultCacheValue> {
	
	public ProviderResultH2CacheProviderImpl() {
		super.init("COMMAND_RESULTS");
	}

	@Override
	public ProviderResultCacheValue get(ProviderResultCacheEntry key) {
		// Uses the configured maximum time in cache as the age limit, so an expired row is deleted
		// when read rather than returned.
		return getEntryNotOlderThan(key, getMaxTimeInCache());
	}
	
	@Override
	public ProviderResultCacheValue getEntryNotOlderThan(ProviderResultCacheEntry key, int timeLimitInSeconds) {
		// getImpl has already counted this lookup as a hit, even if the age check below then
		// discards the value.
		ProviderResultCacheValue value = getImpl(key);
		if(value == null){
			return null;
		} else if(timeLimitInSeconds == -1){
			// always return result
			return value;
		}
		value = value.noOlder(timeLimitInSeconds);
		if (value != null) {
			return value;
		} else {
			// A null from noOlder is treated as expired, and the row is deleted so later lookups
			// do not find it again.
			remove(key);
			return null;
		}
	}
	
	private ProviderResultCacheValue getImpl(ProviderResultCacheEntry key) {
		// A null key is logged and treated as a miss rather than throwing.
		if(key == null){
			logger.warn("ERROR while trying to get/put value from/to H2 cache. can not use null object as cache key.");
			return null;
		}
		
		try (Connection connection = H2FileDatabase.get().getConnection();) {
		  //provider, user,ip,pattern,step,command,args,result,result_time,last_hit_time,hit_counter
			try (PreparedStatement ps = connection.prepareStatement("select * from COMMAND_RESULTS where PROVIDER =? and USER=? and IP=? and PATTERN=? and STEP=? and COMMAND=? and ARGS=?")) {
				ps.setString(1, key.getProviderName());
				ps.setString(2, key.getUser());
				ps.setString(3, key.getIp());
				ps.setString(4, key.getPattern());
				ps.setString(5, key.getStep());
				ps.setString(6, key.getCommand());
				ps.setString(7, key.getArgs());
				
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
					ProviderResultCacheValue result = new ProviderResultCacheValue(rs.getObject("result"));//TODO what if result is null
						
						// Both stored timestamps are converted to epoch milliseconds for the value
						// object.
						Timestamp resultTime = rs.getTimestamp("RESULT_TIME");
						result.setResultTime(resultTime.getTime());
			
						Timestamp lastHitTime = rs.getTimestamp("LAST_HIT_TIME");
						result.setLastHit(lastHitTime.getTime());
						result.setHitCounter(rs.getLong("HIT_COUNTER"));
						
						// Every successful read writes back a hit. For example, a row at
						// HIT_COUNTER 4 is stored as 5 with LAST_HIT_TIME set to now, while the
						// returned value still carries 4.
						updateExistingValue(key, result);
						return result;
					}
				}
			}
		} catch (SQLException e) {
			// Database errors are logged and fall through to null, so they look like a cache miss
			// to callers.
			logger.warn("error reading value from COMMAND_RESULTS table in H2 cache", e);
		}
		
		return null;
	}
	
	@Override
	protected void updateExistingValue(ProviderResultCacheEntry key, ProviderResultCacheValue value) {
		try (Connection con = H2FileDatabase.get().getConnection();) {
			try (PreparedStatement ps = con.prepareStatement("update COMMAND_RESULTS set LAST_HIT_TIME = current_timestamp(), HIT_COUNTER=?, RESULT=? where PROVIDER =? and USER=? and IP=? and PATTERN=? and STEP=? and COMMAND=? and ARGS=?")) {
				// The new count is computed from the value passed in rather than incremented in
				// SQL.
				ps.setLong(1, value.getHitCounter() + 1);
				// RESULT is rewritten from the value as well, so this update also replaces the
				// stored payload.
				ps.setObject(2, value.getResult());
				ps.setString(3, key.getProviderName());
				ps.setObject(4, key.getUser());
				ps.setString(5, key.getIp());
				ps.setString(6, key.getPattern());
				ps.setString(7, key.getStep());
				ps.setString(8, key.getCommand());
				ps.setString(9, key.getArgs());
				ps.executeUpdate();
			} 
		}catch (SQLException e) {
			logger.warn("failed updating record in COMMAND_RESULTS table in H2 cache", e);
		}
	}

	@Override
	protected void insertNewRecord(ProviderResultCacheEntry key, ProviderResultCacheValue value) {
		try (Connection con = H2FileDatabase.get().getConnection();) {
			// New rows start with both timestamps set to the database's current time and a hit
			// counter of 0.
			try (PreparedStatement ps = con.prepareStatement("insert into COMMAND_RESULTS (PROVIDER, USER, IP, PATTERN, STEP, COMMAND, ARGS, RESULT, RESULT_TIME, LAST_HIT_TIME, HIT_COUNTER) values (?, ?, ?, ?, ?, ?, ?, ?, current_timestamp(), current_timestamp(), 0)")) {
				ps.setString(1, key.getProviderName());
				ps.setString(2, key.getUser());
				ps.setString(3, key.getIp());
				ps.setString(4, key.getPattern());
				ps.setString(5, key.getStep());
				ps.setString(6, key.getCommand());
				ps.setString(7, key.getArgs());
				ps.setObject(8, value.getResult());
				ps.executeUpdate();
			} 
		}catch (SQLException e) {
			logger.warn("failed inserting record to COMMAND_RESULTS table in H2 cache", e);
		}
	}

	
	@Override
	public void remove(ProviderResultCacheEntry key){
		try (Connection con = H2FileDatabase.get().getConnection();) {
			// Matches rows on the same seven key columns used in getImpl.
			try (PreparedStatement ps = con.prepareStatement("delete from COMMAND_RESULTS where PROVIDER =? and USER=? and IP=? and PATTERN=? and STEP=? and COMMAND=? and ARGS=?")) {
				ps.setString(1, key.getProviderName());
				ps.setString(2, key.getUser());
				ps.setString(3, key.getIp());
				ps.setString(4, key.getPattern());
				ps.setString(5, key.getStep());
				ps.setString(6, key.getCommand());
				ps.setString(7, key.getArgs());
				ps.executeUpdate();
			} 
		}catch (SQLException e) {
			logger.warn("failed deleting record from COMMAND_RESULTS table in H2 cache", e);
		}
	}
	
	
	public void clearAllResultsForPattern(String pattern) {
		try (Connection connection = H2FileDatabase.get().getConnection();) {
			// Deletes every row for the pattern regardless of the other key fields. A null pattern
			// matches nothing under SQL equality.
			try (PreparedStatement ps = connection.prepareStatement("delete from COMMAND_RESULTS where PATTERN = ?")) {
				ps.setString(1, pattern);
				
				int count = ps.executeUpdate();
				logger.info(count + " cache entries were deleted for pattern " + pattern);
			} 
		}catch (SQLException e) {
			logger.warn("error deleting values (based on pattern) from COMMAND_RESULTS table in H2 cache", e);
		}
		
	}
	
	
	@Override
	protected String getTimeKeyForCleanup() {
		// Age is measured from when the result was stored, not from its last hit.
		return "RESULT_TIME";
	}
	
	@Override
	public String buildArgsKey(Object[] methodArguments) {
		return CacheUtils.buildKeyArgs(methodArguments);
	}

	@Override
	public void put(ProviderResultCacheEntry key, ProviderResultCacheValue value) {
		int currentSize = getSize();
		// When the table is full, the new value is dropped with only a warning, and no existing
		// rows are evicted to make room.
		if (currentSize < getMaxEntriesInCache()) {
			super.put(key, value);
		} else {
			logger.warn("cache {0} ran out of space. either clean it or increase mid property {1} that its current value is {2} entries.", new Object[]{getClass().getSimpleName(), "mid.sa.max_command_results_in_cache", Integer.valueOf(getMaxEntriesInCache())});
		}

	}

	@Override
	protected void cleanupOldEntries() {
		long now = System.currentTimeMillis();
		// For a maximum of 3600 seconds, the cutoff is one hour before now. The 1000L keeps the
		// multiplication in long arithmetic, so large limits do not overflow int.
		Timestamp ts = new Timestamp(now - getMaxTimeInCache() * 1000L);
		try (Connection con = H2FileDatabase.get().getConnection();) {
			// Table and column names are concatenated into the SQL, and only the cutoff timestamp
			// is bound as a parameter.
			try (PreparedStatement deleteStatement = con.prepareStatement("delete from " + fTable + " where " + getTimeKeyForCleanup() + " < ? ")) {
				deleteStatement.setTimestamp(1, ts);
				int count = deleteStatement.executeUpdate();
				getLogger().info(count + " cache entries were deleted from " + fTable + " table");
			} 
		} catch (SQLException e) {
			getLogger().warn("Failed to do cleanup on " + fTable + " table in H2 cache", e);
		}
	}
}
