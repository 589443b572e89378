/*
 * Collects the rows of an asynchronous SNMP table request, with a row limit (partial data), a
 * timeout and progress logging every given number of rows. Finishing notifies waiters.
 */
package com.draritra.sw.providers;

import com.draritra.sw.exception.ConnectionFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.log.DiscoLog;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableListener;

import java.util.ArrayList;
import java.util.List;

public class InternalTableListener implements TableListener {

    private static final DiscoLog log = DiscoLog.getLogger(InternalTableListener.class);

    private final String host;
    private final int logEveryRows;
    private final int sizeLimit;
    private final List<TableEvent> rows = new ArrayList<TableEvent>();
    private final long started = System.currentTimeMillis();
    private long timeoutMili;
    private volatile boolean finished;
    private volatile boolean partialData;
    private volatile ConnectionFailureException error;

    public InternalTableListener(String host, int logEveryRows, int sizeLimit) {
        this.host = host;
        this.logEveryRows = logEveryRows;
        this.sizeLimit = sizeLimit;
    }

    public void setTimeoutMili(long timeoutMili) {
        this.timeoutMili = timeoutMili;
    }

    @Override
    public synchronized boolean next(TableEvent event) {
        if (sizeLimit > 0 && rows.size() >= sizeLimit) {
            partialData = true;
            return false;
        }
        rows.add(event);
        if (logEveryRows > 0 && rows.size() % logEveryRows == 0)
            log.debug("Received " + rows.size() + " SNMP table rows from " + host);
        return true;
    }

    @Override
    public synchronized void finished(TableEvent event) {
        if (event != null && event.isError())
            error = new ConnectionFailureException(ExceptionCode.SNMP_GET_TABLE_FAILED, host, event.getErrorMessage());
        finished = true;
        notifyAll();
    }

    @Override
    public boolean isFinished() {
        if (!finished && timeoutMili > 0 && System.currentTimeMillis() - started > timeoutMili) {
            partialData = true;
            finished = true;
        }
        return finished;
    }

    public synchronized List<TableEvent> getRows() {
        return new ArrayList<TableEvent>(rows);
    }

    public boolean isPartialData() {
        return partialData;
    }

    public ConnectionFailureException getError() {
        return error;
    }
}
