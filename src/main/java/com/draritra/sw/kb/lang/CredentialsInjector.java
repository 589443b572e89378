/*
 * Iterates the applicative credentials of a CI type known to the context and fills a command
 * template's $$username$$ and $$password$$ placeholders with each of them in turn.
 */
package com.draritra.sw.kb.lang;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CredentialsDTO;
import com.draritra.sw.dto.ProviderType;
import com.draritra.sw.kb.lang.closure.CredentialsClosure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CredentialsInjector {

    private final String template;
    private final CredentialsClosure closure;
    private final ProviderType providerType;
    private final Iterator<CredentialsDTO> credentials;

    public CredentialsInjector(String template, ExecutionContext ctx, CredentialsClosure closure) {
        this(template, ctx, closure, null);
    }

    public CredentialsInjector(String template, ExecutionContext ctx, CredentialsClosure closure, ProviderType providerType) {
        this.template = template;
        this.closure = closure;
        this.providerType = providerType;
        List<CredentialsDTO> creds = ctx.getApplicativeCredentials() == null ? null
                : ctx.getApplicativeCredentials().get(closure.getCiTypeId());
        this.credentials = (creds == null ? new ArrayList<CredentialsDTO>() : creds).iterator();
    }

    public String citId() {
        return closure.getCiTypeId();
    }

    public String host() {
        return closure.getHost();
    }

    public ProviderType getProviderType() {
        return providerType;
    }

    public boolean hasNext() {
        return credentials.hasNext();
    }

    public String inject() {
        CredentialsDTO cred = credentials.next();
        String t = template == null ? "" : template;
        return t.replace("$$username$$", String.valueOf(cred.getUserName())).replace("$$password$$",
                String.valueOf(cred.getPassword()));
    }
}
