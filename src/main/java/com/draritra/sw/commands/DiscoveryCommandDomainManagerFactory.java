/*
 * Creates the command manager of an execution context.
 */
package com.draritra.sw.commands;

import com.draritra.sw.kb.lang.commands.DiscoveryCommandDomainManager;

public class DiscoveryCommandDomainManagerFactory {

    public static DiscoveryCommandDomainManager create() {
        return new DiscoveryCommandDomainManagerImpl();
    }
}
