/*
 * Hands a plan over to another environment to continue there.
 */
package com.draritra.process_flow.engine.environment;

import com.draritra.process_flow.engine.ProcessPlan;

public interface IPAEnvironmentShifter {
    void shiftEnvironment(PAEnvironment newEnv, ProcessPlan plan);
}
