/*
 * Decides, for each operation the engine is about to run, whether it must move to another
 * environment: verifyNoEnvironmentConflict returns the operation's environment when a shift is
 * needed and null when it may run where it is. Integration operations take their environment from
 * a per-thread cache keyed by their MID selection hash, so the first environment seen for a hash
 * on a thread is reused for later operations with that hash. MID-bound operations conflict only
 * when neither the current MID nor the wildcard is in their MID list.
 */
package com.draritra.process_flow.engine;

import com.draritra.process_flow.engine.environment.IPAEnvironmentChecker;
import com.draritra.process_flow.engine.environment.PAEnvironment;
import com.draritra.process_flow.exception.OpException;
import com.draritra.process_flow.operation.IntegrationOperation;

import java.util.HashMap;
import java.util.Map;

public class MIDPAEnvironmentChecker
implements IPAEnvironmentChecker {
    /**
     * Wildcard entry in a MID name list meaning any MID will do.
     */
    private static final Object ANY_MID = "*";
    /**
     * Each thread gets its own map, filled on demand and never cleared here.
     */
    private static ThreadLocal<Map<String, PAEnvironment>> fEnvCache = new ThreadLocal<Map<String, PAEnvironment>>(){

        @Override
        protected Map<String, PAEnvironment> initialValue() {
            return new HashMap<>();
        }
    };

    public PAEnvironment verifyNoEnvironmentConflict(Operation operation, PAEnvironment currEnv) throws OpException {
        PAEnvironment opEnv = operation.getEnvironment();
        if (operation instanceof IntegrationOperation) {
            String midSelectionHash = ((IntegrationOperation)operation).getMidSelectionHash();
            opEnv = this.getIntegrationOpEnvironment(midSelectionHash, operation);
        }
        // GLIDE always asks for a shift to the instance; ANY never does.
        switch (opEnv.getEnv()) {
            case GLIDE: {
                return opEnv;
            }
            case MID: {
                return this.handleMIDEnvironmentVerification(operation, currEnv, opEnv);
            }
            case ANY: {
                return null;
            }
        }
        throw new OpException("Invalid Environment");
    }

    private PAEnvironment handleMIDEnvironmentVerification(Operation operation, PAEnvironment currEnv, PAEnvironment opEnv) throws OpException {
        // An empty MID list means no server can run the operation, so it fails instead of
        // shifting.
        if (opEnv.getMidNameList().isEmpty()) {
            throw new OpException(String.format("Operation (%s) failed because no valid MID is available", operation.id()));
        }
        if (this.isIntegrationEnvironmentConflict(opEnv, currEnv)) {
            return opEnv;
        }
        return null;
    }

    private boolean isIntegrationEnvironmentConflict(PAEnvironment opEnv, PAEnvironment currEnv) {
        // Only the first MID of the current environment counts as where we run, so that list must
        // not be empty.
        String currMid = currEnv.getMidNameList().get(0);
        return !opEnv.getMidNameList().contains(currMid) && !opEnv.getMidNameList().contains(ANY_MID);
    }

    // Per-thread cache of operation environments keyed by MID selection hash.
    private PAEnvironment getIntegrationOpEnvironment(String midSelectionHash, Operation operation) {
        Map<String, PAEnvironment> envCache = fEnvCache.get();
        // Checking containsKey rather than the fetched value means a cached null environment is
        // also returned as is.
        if (envCache.containsKey(midSelectionHash)) {
            return envCache.get(midSelectionHash);
        }
        PAEnvironment opEnv = operation.getEnvironment();
        envCache.put(midSelectionHash, opEnv);
        fEnvCache.set(envCache);
        return opEnv;
    }
}
