/*
 * A logger that also receives every CIM request/response exchange.
 */
package com.draritra.cimiql.log;

import com.draritra.cimiql.log.transaction.Transaction;

public interface ICimTransactionLogger extends ICimLogger {
    void logTransaction(Transaction transaction);
}
