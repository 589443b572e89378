/*
 * Marks a worker or monitor that reads from an outside data source (a database or a directory).
 */
package com.draritra.commons.jdbc;

public interface IDataSource {
}
