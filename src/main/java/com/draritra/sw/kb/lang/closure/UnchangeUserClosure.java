/*
 * A step that restores the OS session that was active before a credentials change.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.commands.DiscoveryCommandDomainManagerImpl;
import com.draritra.sw.context.ExecutionContext;

public class UnchangeUserClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    @Override
    public Object function(ExecutionContext ctx) {
        return ((DiscoveryCommandDomainManagerImpl) ctx.getCommandManager()).unchangeUser(ctx);
    }
}
