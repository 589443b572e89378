/*
 * A rule that SQL sent by an orchestration JDBC activity must satisfy before it runs.
 */
package com.quavonia.mid.probe.orchestration;

public interface Policy {
    boolean isInvalid(String sql);

    String violationMessage();
}
