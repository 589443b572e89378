/*
 * Runs SQL text or a stored procedure over a JDBC connection and reports the outcome as ECC queue
 * result elements. probe() initialises, retries when a communication failure is detected, and then
 * dispatches. A stored procedure goes to doStoredProcedure, which builds its parameters from JSON
 * and emits the first result set plus the output parameters. Other SQL goes to doOrchestration,
 * which checks it against a chain of policies and runs it either as one statement or as batches.
 * Query rows are written by createECCQueueRowElement and queued in chunks of fJDBCResultRows,
 * while updates are summarised by createECCQueueUpdateRowElement. Every writer builds output
 * through the inherited current-element state (newResult, setCurrent, pop).
 */
package com.quavonia.mid.probe;

import com.glide.util.Base64;
import com.glide.util.Counter;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.probe.orchestration.ChainPolicy;
import com.quavonia.mid.probe.orchestration.MixedSQLStatementsPolicy;
import com.quavonia.mid.probe.orchestration.OrchestrationUtils;
import com.quavonia.mid.probe.orchestration.Policy;
import com.quavonia.mid.probe.orchestration.SingleQueryPolicy;
import com.quavonia.mid.probe.orchestration.WhitelistedOperationPolicy;
import com.quavonia.mid.services.Events;
import com.draritra.commons.jdbc.IStoredProcedureConstants;
import com.draritra.commons.jdbc.StoredProcedure;
import com.draritra.commons.jdbc.StoredProcedureExecutionResult;
import com.draritra.commons.jdbc.StoredProcedureParameter;
import com.draritra.commons.jdbc.sp.utils.StoredProcedureException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleResultSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

public class JDBCOrchestrationProbe extends JDBCProbe {

    private static final Logger fLogger = LoggerFactory.getLogger(JDBCOrchestrationProbe.class);

    /**
     * initTry replaces this starting value with the orchestration parameter, which defaults to
     * false.
     */
    private boolean fIsFromOrchestration = true;
    /**
     * This is the number of statements sent per executeBatch call in doBatchStatements. It is read
     * from orchestration.jdbc.batch.size and defaults to 50.
     */
    private int fBatchSize;
    private boolean fIsStoredProcedure;
    private static final String METRIC_JDBC_ORCHESTRATION_PROBE_EXECUTION_TIME = "jdbcorchestrationprobe.execution.time";
    private static final String AGENT_RESULT = "JDBCOrchestrationProbeResult";
    private static final String ORCHESTRATION = "orchestration";
    private static final String STORED_PROCEDURE = "stored_procedure";
    private static final String STORED_PROCEDURE_NAME = "stored_procedure_name";
    private static final String STORED_PROCEDURE_VARIABLES = "stored_procedure_variables";

    private static final String BATCH_SIZE_KEY = "orchestration.jdbc.batch.size";

    private static final int BATCH_EXECUTE_DEFAULT_SIZE = 50;
    private static final String ECC_ROW_ELEMENT_NAME_PREFIX = "Row ";

    /**
     * probe() wraps this set in a ChainPolicy, and doOrchestration calls isInvalid on that chain
     * before any non-procedure SQL runs.
     */
    private static final Set<Policy> ORCHESTRATION_JDBC_POLICIES = Sets.newHashSet(new SingleQueryPolicy(),
            new MixedSQLStatementsPolicy(), new WhitelistedOperationPolicy());

    public JDBCOrchestrationProbe(Map<String, String> parameters) {
        super(parameters);
    }

    /**
     * The parent runs first so that its setup and return value stand. Only then are this probe's
     * two flags and batch size read, each with a default when the parameter is absent.
     */
    @Override
    protected boolean initTry() {
        boolean done = super.initTry();
        this.fIsFromOrchestration = getBooleanParameter(ORCHESTRATION, false);
        this.fIsStoredProcedure = getBooleanParameter(STORED_PROCEDURE, false);
        this.fBatchSize = getIntParameter(BATCH_SIZE_KEY, BATCH_EXECUTE_DEFAULT_SIZE);
        return done;
    }

    @Override
    public void probe() {

        StopWatch sw = new StopWatch();

        // A failure here ends the probe before any connection attempt is made or any metric event
        // is fired.
        if (!init()) {
            setError("Failed to init the JDBC connection. Check configuration.");
            return;
        }

        String sql = getParameter("sql_statement");

        // The SQL text may be blank only for stored procedures, which take their name from a
        // separate parameter.
        if (StringUtil.nil(sql) && !fIsStoredProcedure) {
            setError("SQL statement is empty, abort.");
            return;
        }

        // With a row limit of zero nothing is executed. An empty result named Row 0 - 0 is queued,
        // because getECCRowElementName(0) gives start 0, and completion is reported with zero
        // rows.
        if (fMaxRows == 0) {
            newResult();
            queue(AGENT_RESULT, getParameter("topic"), getECCRowElementName(fMaxRows), getParameter("source"),
                    getParameter("sys_id"), Counter.next("ecc:sequence"));
            respondECCQCompleted(sql, fMaxRows, null);
            return;
        }

        // The post-increment runs the body with retry set to 1, 2, 3 and 4, so there are at most
        // four attempts. Every attempt after the first waits one second.
        for (int retry = 0; retry++ <= 3;) {
            if (retry > 1) {
                sleepOneSecond();
            }

            try {
                getJDBCConnection();

                if (fMaxRows == 0) {
                    newResult();
                    queue(AGENT_RESULT, getParameter("topic"), getECCRowElementName(fMaxRows), getParameter("source"),
                            getParameter("sys_id"), Counter.next("ecc:sequence"));
                    respondECCQCompleted(sql, fMaxRows, null);
                    return;
                }

                Statement statement = getStatement(fConnection);

                if (!fIsFromOrchestration) {
                    setError("Probe was not invoked from orchestration.");
                    break;
                }

                if (fIsStoredProcedure) {
                    String procName = getParameter(STORED_PROCEDURE_NAME);
                    // Both a blank name and the literal text null count as missing.
                    if (StringUtil.nil(procName) || procName.equals("null"))
                        throw new StoredProcedureException(
                                "Stored procedure name is required and can not be empty");

                    String variablesJson = getParameter(STORED_PROCEDURE_VARIABLES);
                    doStoredProcedure(procName, buildStoredProcedureParameters(variablesJson));

                } else {
                    // A new ChainPolicy is built on each attempt over the shared static policy
                    // set.
                    Policy policy = new ChainPolicy(ORCHESTRATION_JDBC_POLICIES);
                    doOrchestration(statement, sql, policy);
                }
            } catch (SQLException e) {
                // Every SQLException drops the cached connection, whether or not the attempt is
                // then retried.
                removeCachedConnection();

                // retry
                if (retry <= 3 && isJDBCCommunicationException(e)) {
                    // Only exceptions that isJDBCCommunicationException accepts are retried. On
                    // the last attempt retry is 4, so even those fall through to be logged and
                    // passed to setError.
                    fLogger.info("Detect JDBCConnection interrupted. Retry: " + retry + " of " + 3);
                    continue;
                }

                String stackTrace = ExceptionUtils.getFullStackTrace(e);
                fLogger.error(stackTrace);
                setError("SQLException:\n" + e.getMessage());
            } finally {
                // This runs on every pass of the loop. Because sw is never reset, each metric
                // carries the time elapsed since probe() began, not the time of that attempt
                // alone.
                releaseCachedConnection();
                Events.fire(new GenericScalarMetricEvent(METRIC_JDBC_ORCHESTRATION_PROBE_EXECUTION_TIME,
                        sw.getTime()));
            }

            // Reached after a successful attempt or a failure that is not retried, and ends the
            // loop.
            break;
        }
    }

    /**
     * The policy is checked before anything executes. A violation becomes an SQLException carrying
     * the policy's message, which probe() then reports.
     */
    private void doOrchestration(Statement statement, String sql, Policy policy) throws SQLException {
        if (policy.isInvalid(sql))
            throw new SQLException(policy.violationMessage());

        if (OrchestrationUtils.isSingleSqlStatement(sql)) {
            doSingleStatement(statement, sql);
        } else {
            doBatchStatements(statement, sql);
        }
    }

    /**
     * statement.execute returns true when the SQL produced a result set. Otherwise the update
     * count is reported as fully succeeded, with no failure element.
     */
    private void doSingleStatement(Statement statement, String singleSQL) throws SQLException {
        boolean hasResultSet = statement.execute(singleSQL);
        if (hasResultSet) {
            ResultSet rs = statement.getResultSet();
            int rows = this.createECCQueueRowElement(rs);
            rs.close();
            this.respondECCQCompleted(singleSQL, rows, null);
        } else {
            int rows = statement.getUpdateCount();
            this.createECCQueueUpdateRowElement(rows, 0, null, null);
            // This closes the result element that createECCQueueUpdateRowElement left as the
            // current element.
            this.pop();
        }
    }

    /**
     * Splits the text into statements and runs them as JDBC batches with auto-commit off, summing
     * the update counts. The summary element is always written in finally, even when an
     * SQLException other than BatchUpdateException propagates up to probe().
     */
    private void doBatchStatements(Statement statement, String batchSQL) throws SQLException {
        List<String> sqls = OrchestrationUtils.splitSQLs(batchSQL);
        long succeedRows = 0;
        long failureRows = 0;
        long currentCount = 0;
        int batchStart = 0;

        // It starts as true so that finally has a mode to restore if reading the metadata fails
        // first.
        boolean isAutoCommit = true;
        String lastErrorMessage = null;
        List<String> failureSQLs = Lists.newArrayList();

        try {
            DatabaseMetaData dbMetadata = fConnection.getMetaData();

            if (!dbMetadata.supportsBatchUpdates()) {
                throw new SQLException("Database engine does not support batch updates.");
            }
            // The original mode is saved before auto-commit is switched off, so that finally can
            // put it back.
            isAutoCommit = fConnection.getAutoCommit();

            // disable autocommit while the batch runs
            fConnection.setAutoCommit(false);

            int counter = 0;
            for (String singleSQL : sqls) {
                statement.addBatch(singleSQL);
                counter++;
                currentCount++;

                // A batch is sent every fBatchSize statements. For example, with a size of 50 and
                // 120 statements, batches are sent at 50 and at 100, and the remaining 20 are sent
                // after the loop.
                if (counter % fBatchSize == 0) {
                    counter = 0;
                    int[] results = statement.executeBatch();
                    long[] batchUpdateResult = this.calculateBatchUpdateAndFailureCounts(results, null);
                    succeedRows += batchUpdateResult[0];
                    batchStart = (int) currentCount;
                }

                // Here fMaxRows caps the number of statements queued, not rows. For example, with
                // fMaxRows 60 and a batch size of 50, the loop stops at the 60th statement and
                // leaves 10 for the final batch.
                if (currentCount >= fMaxRows) {
                    break;
                }
            }

            // Sends any statements left over since the last full batch.
            if (counter != 0) {
                int[] results = statement.executeBatch();
                long[] batchUpdateResult = this.calculateBatchUpdateAndFailureCounts(results, null);
                succeedRows += batchUpdateResult[0];
            }

        } catch (BatchUpdateException ex) {
            // succeedRows keeps the counts from batches that completed earlier and adds those
            // taken from the exception.
            List<String> batchSQLs = sqls.subList(batchStart, (int) currentCount);
            long[] counts = this.processBatchUpdateFailure(ex, batchSQLs.size(), batchSQLs, failureSQLs);
            succeedRows += counts[0];
            failureRows = counts[1];
            lastErrorMessage = ex.getMessage();

        } finally {
            // restore the autocommit mode on connection
            fConnection.setAutoCommit(isAutoCommit);
            // Auto-commit is restored before the summary is written. When the saved mode was true,
            // JDBC commits the pending work at the moment auto-commit is switched back on.
            this.createECCQueueUpdateRowElement(succeedRows, failureRows, lastErrorMessage, failureSQLs);
            this.pop();
        }
    }

    /**
     * 
     * @param ex - If there are failures in SQL statement execution,
     *             `BatchUpdateException` will be thrown.
     * @param batchSize - the number of SQL statements
     * @param sqls - all SQL statements that will be executed in batch mode.
     * @param failureSQLs - returned failure SQL statements
     * @return long[0]: success rows
     *         long[1]: failure rows
     */
    private long[] processBatchUpdateFailure(BatchUpdateException ex, int batchSize, List<String> sqls,
            List<String> failureSQLs) {
        // results.length is compared with batchSize because a JDBC driver either returns one count
        // per statement, marking failures as EXECUTE_FAILED, or returns counts only for the
        // statements that ran before the failure.
        int[] results = ex.getUpdateCounts();
        List<Integer> failureIndices = Lists.newArrayList();
        long[] batchResult = this.calculateBatchUpdateAndFailureCounts(results, failureIndices);
        long succeedRows = batchResult[0];
        long failureRows;

        // When the array is full length, the failures are the EXECUTE_FAILED entries, and their
        // indices select the failed SQL texts.
        if (results.length == batchSize) {
            failureRows = batchResult[1];
            for (Integer idx : failureIndices) {
                failureSQLs.add(sqls.get(idx));
            }

        } else {
            // The driver stopped on the first failure. The following
            // statements are not executed.
            failureRows = batchSize - results.length;
            // For example, a batchSize of 10 with 4 counts gives failureRows of 6 and adds
            // statements 4 through 9 to failureSQLs.
            for (int i = results.length; i < batchSize; i++) {
                failureSQLs.add(sqls.get(i));
            }
        }

        return new long[] { succeedRows, failureRows };
    }

    /**
     * Returns {sum of update counts, number of failures}, and failureIndices may be null when the
     * positions are not needed. For example, {3, SUCCESS_NO_INFO, EXECUTE_FAILED, 1} gives {4, 1}
     * and records index 2.
     */
    private long[] calculateBatchUpdateAndFailureCounts(int[] results, List<Integer> failureIndices) {
        long sum = 0;
        long failure = 0;
        for (int i = 0; i < results.length; i++) {

            // EXECUTE_FAILED
            if (results[i] == Statement.EXECUTE_FAILED) {
                failure++;
                if (null != failureIndices) {
                    failureIndices.add(i);
                }

                // SUCCESS_NO_INFO
            } else if (results[i] != Statement.SUCCESS_NO_INFO) {
                // Statements that succeeded without a count add nothing to the sum.
                sum += results[i];
            }
        }
        return new long[] { sum, failure };
    }

    /**
     * Only SQLException leaves this method, so probe() can retry or report it. Any other exception
     * is recorded with setError and is not retried. Once the execution result exists, it is closed
     * whatever happens.
     */
    private void doStoredProcedure(String sql, AbstractList<StoredProcedureParameter> parameters)
            throws SQLException {

        StoredProcedure storedProcedure = new StoredProcedure(fConnection, sql, parameters);
        storedProcedure.setParameterRemap(false);

        StoredProcedureExecutionResult executionResult = null;
        try {
            executionResult = storedProcedure.doExecute();
            this.handleStoredProcedureExecutionResult(sql, parameters, executionResult);
        } catch (SQLException sqlException) {
            throw sqlException;
        } catch (Exception e) {
            setError(e);
        } finally {
            if (null != executionResult) {
                executionResult.close();
            }
        }
    }

    /**
     * Emits at most one result set: the first one returned, or else the first output-parameter
     * cursor. The output parameters are then always reported with that result set's row count, or
     * 0 when there was none.
     */
    private void handleStoredProcedureExecutionResult(String sql,
            AbstractList<StoredProcedureParameter> parameters,
            StoredProcedureExecutionResult executionResult) throws SQLException, IOException, JSONException {
        // The stored procedure may return multiple result sets, we only use
        // the first one.
        int resultSetRowCount = this.createEccPayloadFromResultSet(executionResult);

        // A value below zero means the Integer.MIN_VALUE sentinel, that is, no result set at all.
        // An empty result set gives 0, which skips the output-cursor search.
        if (resultSetRowCount < 0) {
            // If there is no result set, then use the first result set of
            // the output parameters.
            resultSetRowCount = this.createEccPayloadFromFirstOutputResultSet(executionResult, parameters);
        }

        if (resultSetRowCount < 0) {
            fLogger.info("No result set for current stored procedure.");
            resultSetRowCount = 0;
        }

        this.createEccPayloadFromOutputParams(sql, parameters, resultSetRowCount, executionResult);
    }

    private void createEccPayloadFromOutputParams(String sql,
            AbstractList<StoredProcedureParameter> parameters, int firstResultSetRowCount,
            StoredProcedureExecutionResult executionResult) throws SQLException, IOException, JSONException {
        // Collects the output parameters and reports them, together with the row count, in the
        // completion response.
        Map<String, StoredProcedureParameter> outputParams = executionResult.getOutputs(parameters);
        this.respondECCQCompleted(sql, outputParams, firstResultSetRowCount);
    }

    /**
     * Walks the indices of parameters that return result sets and writes the first non-null one.
     * Returns the sentinel when none of them is non-null.
     */
    private int createEccPayloadFromFirstOutputResultSet(StoredProcedureExecutionResult executionResult,
            AbstractList<StoredProcedureParameter> parameters) throws SQLException {
        int firstResultSetRowCount = defaultValue();

        List<Integer> resultSetIndices = executionResult.getOutputResultSetParameterIndexList(parameters);
        for (Integer paramIndex : resultSetIndices) {
            ResultSet rs = executionResult.getOutputResultSet(paramIndex);
            if (rs != null) {
                firstResultSetRowCount = this.createECCQueueRowElement(rs);
                rs.close();
                return firstResultSetRowCount;
            }
        }
        return firstResultSetRowCount;
    }

    /**
     * Checks the current result and advances with nextResult while it returns true, stopping at
     * the first non-null result set. If none appears, the sentinel is returned.
     */
    private int createEccPayloadFromResultSet(StoredProcedureExecutionResult executionResult)
            throws SQLException {
        int firstResultSetRowCount = defaultValue();
        do {
            ResultSet resultSet = executionResult.getCurrentResultSet();
            if (resultSet != null) {
                firstResultSetRowCount = this.createECCQueueRowElement(resultSet);
                resultSet.close();
                return firstResultSetRowCount;
            }
        } while (executionResult.nextResult());

        return firstResultSetRowCount;
    }

    /**
     * Integer.MIN_VALUE marks "no result set", which keeps it distinct from 0 for an empty result
     * set.
     */
    private int defaultValue() {
        return Integer.MIN_VALUE;
    }

    /**
     * Parses a JSON array of parameter objects in order. Entries that fromJsonObject returns as
     * null are skipped, and a repeated name throws StoredProcedureException. JSON errors are
     * rethrown wrapped in SQLException, so probe() handles them like database errors.
     */
    private AbstractList<StoredProcedureParameter> buildStoredProcedureParameters(String variablesJson)
            throws SQLException {
        try {
            JSONTokener tokenizer = new JSONTokener(variablesJson);
            JSONArray variables = new JSONArray(tokenizer);
            int size = variables.length();
            AbstractList<StoredProcedureParameter> parameters = new ArrayList<StoredProcedureParameter>(size);
            Set<String> existingNames = new HashSet<String>();
            for (int i = 0; i < size; i++) {
                JSONObject obj = variables.getJSONObject(i);
                StoredProcedureParameter param = fromJsonObject(obj);
                if (param != null) {
                    String paramName = param.getName();
                    if (existingNames.contains(paramName))
                        throw new StoredProcedureException(
                                "A parameter named \"" + paramName + "\" already exists");
                    existingNames.add(paramName);
                    parameters.add(param);
                }
            }
            return parameters;
        } catch (JSONException ex) {
            throw new SQLException(ex);
        }
    }

    /**
     * A null object or a blank name yields null, which the caller skips. org.json getString throws
     * JSONException when a key is missing, so name, mode, value and sql_type must all be present.
     */
    private StoredProcedureParameter fromJsonObject(JSONObject jsonObject) throws JSONException {
        if ((null == jsonObject) || StringUtil.nil(jsonObject.getString("name"))) {
            return null;
        }
        StoredProcedureParameter parameter = new StoredProcedureParameter();
        parameter.setMode(jsonObject.getString("mode"));
        parameter.setName(jsonObject.getString("name"));
        parameter.setValue(jsonObject.getString("value"));
        int sqlType = IStoredProcedureConstants.getSQLTypeFromName(jsonObject.getString("sql_type"));
        parameter.setSQLType(sqlType);
        return parameter;
    }

    /**
     * Replaces fPayload with a fresh results document and writes one row element per result row,
     * each with a 1-based id. A chunk is queued every fJDBCResultRows rows, and the number of rows
     * written is returned, capped at fMaxRows. For example, with a chunk size of 200 and 450 rows,
     * Row 1 - 200 and Row 201 - 400 are queued in the loop and Row 401 - 450 after it.
     */
    private int createECCQueueRowElement(ResultSet rs) throws SQLException {
        int id = 0;
        boolean addToQueue = false;
        fPayload = new XMLDocument("results");
        Element r = newResult();
        setCurrent(r);

        // Metadata is keyed by column label, so two columns that share a label both use the later
        // column's type, class and length.
        Map<String, ResultSetRowMeta> resultSetRowMetaMap = getMeta(rs);
        ResultSetMetaData rm = rs.getMetaData();

        while (rs.next()) {
            Element row = createElement("row");
            setCurrent(row);
            setAttribute("id", ++id + "");
            for (int j = 1; j <= rm.getColumnCount(); j++) {
                String name = rm.getColumnLabel(j);
                ResultSetRowMeta rowMeta = resultSetRowMetaMap.get(name);
                String value = getValue(name, rowMeta.getType(), rs);
                createECCQueueRowElement(name, value, rowMeta.getClassName(), rowMeta.getType(),
                        rowMeta.getLength());
            }

            this.pop();
            // It is cleared on every row, so after the loop it is true only when the last row has
            // just triggered a queue.
            addToQueue = false;

            // This is checked before the chunk check, so the row that reaches fMaxRows is queued
            // by the final call below.
            if (id >= fMaxRows) {
                break;
            }

            if (id % fJDBCResultRows == 0) {
                addToQueue = true;
                queue(AGENT_RESULT, getParameter("topic"), getECCRowElementName(id), getParameter("source"),
                        getParameter("sys_id"), Counter.next("ecc:sequence"));
            }
        }

        // Skipped when the last row was already queued, which avoids sending an empty chunk. With
        // zero rows this still queues Row 0 - 0.
        if (!addToQueue) {
            queue(AGENT_RESULT, getParameter("topic"), getECCRowElementName(id), getParameter("source"),
                    getParameter("sys_id"), Counter.next("ecc:sequence"));
        }

        return id;
    }

    /**
     * Names the chunk ending at row id after that chunk's first row. For example, with
     * fJDBCResultRows 200, id 400 gives Row 201 - 400, id 450 gives Row 401 - 450, and id 0 gives
     * Row 0 - 0.
     */
    private String getECCRowElementName(int id) {
        int start = id % fJDBCResultRows == 0
                ? (id == 0 ? 0 : (id - fJDBCResultRows + 1))
                : id / fJDBCResultRows * fJDBCResultRows + 1;
        return ECC_ROW_ELEMENT_NAME_PREFIX + String.valueOf(start) + " - " + String.valueOf(id);
    }

    /**
     * String.valueOf turns a null class name into the text null instead of failing.
     */
    private void createECCQueueRowElement(String name, String value, String className, int type, int length) {
        Element el = createElement(name, value);
        el.setAttribute("class", String.valueOf(className));
        el.setAttribute("type", String.valueOf(type));
        el.setAttribute("length", String.valueOf(length));
    }

    /**
     * Opens a result element whose total_rows is succeeded plus failed, and adds a succeed child.
     * A failure child, holding the message, the row count and one sql element per failed
     * statement, is added only when there are failures or an error message. The result element
     * stays current, so callers must pop afterwards. failureSQLs may be null only when there are
     * no failures and no message.
     */
    private void createECCQueueUpdateRowElement(long succeedRows, long failureRows, String lastErrorMessage,
            List<String> failureSQLs) {
        Element r = newResult();
        setCurrent(r);
        setAttribute("total_rows", String.valueOf(succeedRows + failureRows));
        createElement("succeed", String.valueOf(succeedRows));

        if (failureRows > 0 || StringUtil.notNil(lastErrorMessage)) {
            Element errElement = createElement("failure");
            setCurrent(errElement);
            setAttribute("errorMessage", lastErrorMessage);
            setAttribute("rows", String.valueOf(failureRows));

            for (String failure : failureSQLs) {
                createElement("sql", failure);
            }
            this.pop();
        }
    }

    /**
     * Every column needs a non-blank label, or the whole result is rejected with an SQLException.
     * The length stored is the column's display size.
     */
    private Map<String, ResultSetRowMeta> getMeta(ResultSet rs) throws SQLException {
        Map<String, ResultSetRowMeta> metas = Maps.newHashMap();

        ResultSetMetaData rm = rs.getMetaData();

        for (int i = 1; i <= rm.getColumnCount(); i++) {
            String name = rm.getColumnLabel(i);
            if (StringUtil.nil(name)) {
                throw new SQLException("Please specify column name in your SQL statement");
            }
            int type = rm.getColumnType(i);
            int length = rm.getColumnDisplaySize(i);
            String className = rm.getColumnClassName(i);
            metas.put(name, new ResultSetRowMeta(name, className, type, length));
        }

        return metas;
    }

    /**
     * Reads every column as a string. Only for a non-null Oracle value is anything changed: a
     * TIMESTAMP is reformatted with internalDateTimeFormat when that is set, and a non-empty BLOB
     * is replaced with its Base64 text.
     */
    private String getValue(String name, int type, ResultSet rs) throws SQLException {
        String value = rs.getString(name);
        if (!rs.wasNull() && isOracle(rs)) // Handle Oracle jdbc driver best we can.
        {
            if (type == Types.TIMESTAMP && internalDateTimeFormat != null) {
                value = internalDateTimeFormat.format(rs.getTimestamp(name));
            } else if (type == Types.BLOB) {
                byte[] bytes = rs.getBytes(name);
                if (bytes != null && bytes.length > 0) {
                    value = Base64.encode(bytes);
                }
            }
        }

        return value;
    }

    /**
     * Every statement this probe creates gets fQueryTimeoutSeconds as its JDBC query timeout.
     */
    @Override
    protected Statement getStatement(Connection connection) throws SQLException {
        Statement statement = super.getStatement(connection);
        statement.setQueryTimeout(this.fQueryTimeoutSeconds);
        return statement;
    }

    private boolean isOracle(ResultSet rs) {
        return (rs != null && rs instanceof OracleResultSet);
    }

    /**
     * Holds per-column metadata that supplies the class, type and length attributes written for
     * each value.
     */
    private static class ResultSetRowMeta {
        private final String fClassName;
        private final int fType;
        private final int fLength;

        public ResultSetRowMeta(String name, String className, int type, int length) {
            this.fClassName = className;
            this.fType = type;
            this.fLength = length;
        }

        public String getClassName() {
            return fClassName;
        }

        public int getType() {
            return fType;
        }

        public int getLength() {
            return fLength;
        }
    }

}
