/*
 * One condition of a record query, to which alternatives can be joined with OR.
 */
package com.glide.util;

public interface IQueryCondition {
	IQueryCondition addOrCondition(String name, Object value);

	IQueryCondition addOrCondition(String name, String operator, Object value);
}
