/*
 * Stand-in for the commercial SNMP4J SMI compiler (not served by any registry): progress callbacks
 * of SmiManager.compile. Returning false stops the compilation.
 */
package com.snmp4j.smi;

public interface CompilationMonitor {

	boolean sortingProgress(String moduleName, int moduleCount, int numModules);

	boolean loadingProgress(String moduleName, int moduleCount, int numModules);

	boolean compilationProgress(String moduleName, int moduleCount, int numModules);
}
