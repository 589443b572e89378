/*
 * A step that switches the OS session to the applicative credentials of a CI type (optionally on
 * another host) through the command manager.
 */
package com.draritra.sw.kb.lang.closure;

import com.draritra.sw.commands.DiscoveryCommandDomainManagerImpl;
import com.draritra.sw.context.ExecutionContext;

public class CredentialsClosure extends OperationClosure {

    private static final long serialVersionUID = 1L;

    private String ciTypeId;
    private String host;

    public CredentialsClosure() {
    }

    public CredentialsClosure(String ciTypeId, String host) {
        this.ciTypeId = ciTypeId;
        this.host = host;
    }

    public String getCiTypeId() { return ciTypeId; }
    public String getHost() { return host; }

    @Override
    public Object function(ExecutionContext ctx) {
        return ((DiscoveryCommandDomainManagerImpl) ctx.getCommandManager()).changeUser(this, ctx);
    }
}
