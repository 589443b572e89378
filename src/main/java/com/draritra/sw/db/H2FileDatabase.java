/*
 * Provides one process-wide pool of JDBC connections to an H2 database stored in a file under the
 * work directory. The first get() builds the pool and creates the schema through one borrowed
 * connection. Callers borrow auto-commit connections from the pool. Recurring hourly maintenance
 * tasks all run on one daemon Timer thread.
 */
package com.draritra.sw.db;

import com.quavonia.mid.services.FileSystem;
import com.draritra.sw.log.DiscoLog;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Access point for all database connections.  It is a singleton resource, which manages the
 * connection pool for the H2 file database.
 */
public class H2FileDatabase {
    private static final String JDBC_URL_PREFIX = "jdbc:h2:file:";
    /**
     * DB_CLOSE_DELAY=-1 keeps H2 from closing the database when its last connection closes, so the
     * file stays open between pooled uses.
     */
    private static final String JDBC_H2_SETTINGS = ";DB_CLOSE_DELAY=-1;MVCC=TRUE";
    private static final String DB_DIR = "h2";
    private static final String DB_FILE = "dbmid";
    private Timer fTimer = new Timer("H2CleanupThread", true);
    private JdbcConnectionPool fPool;
    private static H2FileDatabase instance;
    private static final DiscoLog logger = DiscoLog.getLogger(H2FileDatabase.class);

    /**
     * Synchronized so concurrent first callers cannot build two pools on the same file.
     */
    public static synchronized H2FileDatabase get() {
        if (instance == null)
            instance = new H2FileDatabase();

        return instance;
    }

    private H2FileDatabase() {
        String jdbcUrl = jdbcUrl();

        fPool = JdbcConnectionPool.create(jdbcUrl, "sa", "");

        H2FileSchemaCreator schemaCreator = new H2FileSchemaCreator();

        // A schema failure is only logged, so the instance is still created and later callers get
        // connections to whatever schema exists.
        try (Connection con = getConnection()){
            schemaCreator.createSchema(con);
        } catch (SQLException e) {
           logger.error("SQL exception during initialization", e);
        }
    }

    private String jdbcUrl() {
        File path = FileSystem.get().getWorkFile(DB_DIR, DB_FILE);
        String h2JdbcUrl = JDBC_URL_PREFIX + path.getAbsolutePath() + JDBC_H2_SETTINGS;
        logger.info("Using H2 jdbc url: " + h2JdbcUrl);
        return h2JdbcUrl;
    }


    public Connection getConnection() throws SQLException {
        Connection connection = fPool.getConnection();
        connection.setAutoCommit(true);
        return connection;
    }

    /**
     * Method to add a "cleanup" task whose code will be run repeatedly.  The task will first be run after an hour,
     * then every hour.  All such tasks will run sequentially on a single thread.
     * @param name name of the task, used in error logging
     * @param runnable the task to run
     */
    public void addCleanupTask(final String name, final Runnable runnable) {
        // Every exception is caught because an uncaught one in a TimerTask ends the Timer thread
        // and cancels all other scheduled tasks.
        fTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.error("error performing task: " + name, e);
                }
            }
        }, 1000 * 60 * 60, 1000 * 60 * 60);
    }
}
