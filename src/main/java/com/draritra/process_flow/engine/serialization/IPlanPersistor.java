/*
 * Reads and writes a process plan from and to where it is kept.
 */
package com.draritra.process_flow.engine.serialization;

import com.draritra.process_flow.engine.ProcessPlan;

public interface IPlanPersistor {
    ProcessPlan retrieve();

    void store(ProcessPlan plan);
}
