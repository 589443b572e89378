/*
 * SQL text helpers for orchestration JDBC: splits text into statements at semicolons that are
 * outside quotes and comments, and names a statement's leading keyword.
 */
package com.quavonia.mid.probe.orchestration;

import java.util.ArrayList;
import java.util.List;

public class OrchestrationUtils {

    public static boolean isSingleSqlStatement(String sql) {
        return splitSQLs(sql).size() <= 1;
    }

    public static List<String> splitSQLs(String sql) {
        List<String> result = new ArrayList<>();
        if (sql == null)
            return result;
        StringBuilder cur = new StringBuilder();
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = i + 1;
                while (end < n) {
                    if (sql.charAt(end) == c) {
                        if (end + 1 < n && sql.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end, n - 1);
                cur.append(sql, i, end + 1);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end;
                cur.append('\n');
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
                cur.append(' ');
            } else if (c == ';') {
                add(result, cur);
            } else {
                cur.append(c);
            }
        }
        add(result, cur);
        return result;
    }

    private static void add(List<String> result, StringBuilder cur) {
        String s = cur.toString().trim();
        if (!s.isEmpty())
            result.add(s);
        cur.setLength(0);
    }

    /** The statement's first word in upper case ("" if none). */
    static String firstKeyword(String statement) {
        String s = statement.trim();
        while (s.startsWith("("))
            s = s.substring(1).trim();
        int i = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i)))
            i++;
        return s.substring(0, i).toUpperCase();
    }

    static boolean isQuery(String statement) {
        String k = firstKeyword(statement);
        return "SELECT".equals(k) || "WITH".equals(k);
    }
}
