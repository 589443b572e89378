/*
 * Saves a plan with its current state (values, position, stage) where its owner can read it.
 */
package com.draritra.process_flow.engine.steps;

import com.draritra.process_flow.engine.ProcessPlan;

public interface ISavePlan {
    void save(ProcessPlan plan);
}
