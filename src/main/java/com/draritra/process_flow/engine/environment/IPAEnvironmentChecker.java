/*
 * Decides whether an operation can run in the current environment: returns the environment to
 * shift to, or null to run it here.
 */
package com.draritra.process_flow.engine.environment;

import com.draritra.process_flow.engine.Operation;
import com.draritra.process_flow.exception.OpException;

public interface IPAEnvironmentChecker {
    PAEnvironment verifyNoEnvironmentConflict(Operation operation, PAEnvironment currEnv) throws OpException;
}
