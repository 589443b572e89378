/*
 * Makes record objects for instance tables.
 */
package com.glide.communications;

import com.glide.util.IGlideRecord;

public interface IGlideRecordFactory {
	IGlideRecord newGlideRecord(String tableName);
}
