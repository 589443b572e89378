/*
 * Creates the tables of the discovery H2 cache database when they do not exist.
 */
package com.draritra.sw.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class H2FileSchemaCreator {

    public void createSchema(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("create table if not exists COMMAND_RESULTS (PROVIDER varchar(255), USER varchar(255), IP varchar(64), "
                    + "PATTERN varchar(255), STEP varchar(1024), COMMAND varchar(1024), ARGS clob, RESULT other, "
                    + "RESULT_TIME timestamp, LAST_HIT_TIME timestamp, HIT_COUNTER bigint)");
            st.execute("create index if not exists COMMAND_RESULTS_KEY on COMMAND_RESULTS (IP, PROVIDER, PATTERN)");
            st.execute("create table if not exists FILE_CACHE (IP varchar(64), FILE_PATH varchar(4096), CONTENT clob, "
                    + "LAST_MODIFICATION_TIME bigint, INSERT_TIME timestamp)");
            st.execute("create index if not exists FILE_CACHE_KEY on FILE_CACHE (IP, FILE_PATH)");
        }
    }
}
