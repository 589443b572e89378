/*
 * The MID-wide pool of PowerShell sessions, keyed by PowerShellSessionPoolKey and built by
 * PowerShellConnectionPoolFactory; sessions are validated when borrowed. A failure to create a
 * session is raised to the borrower.
 */
package com.quavonia.mid.win.powershell.api;

import com.draritra.automation_common.integration.exceptions.AutomationAuthenticationException;
import com.draritra.automation_common.integration.exceptions.AutomationIOException;
import com.draritra.automation_common.integration.exceptions.CommandException;
import com.draritra.automation_common.integration.exceptions.UnknownException;
import com.draritra.core_automation_common.util.ConnectionWrapper;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

public class PowerShellSessionPool {
    private static final PowerShellSessionPool INSTANCE = new PowerShellSessionPool();

    private final GenericKeyedObjectPool<PowerShellSessionPoolKey, ConnectionWrapper<APowershellSession>> fPool;

    @SuppressWarnings("unchecked")
    private PowerShellSessionPool() {
        Object factory = new PowerShellConnectionPoolFactory();
        fPool = new GenericKeyedObjectPool<PowerShellSessionPoolKey, ConnectionWrapper<APowershellSession>>(
                (KeyedPooledObjectFactory<PowerShellSessionPoolKey, ConnectionWrapper<APowershellSession>>) factory);
        fPool.setTestOnBorrow(true);
        fPool.setMaxTotalPerKey(4);
        fPool.setMinEvictableIdleTimeMillis(300000L);
        fPool.setTimeBetweenEvictionRunsMillis(60000L);
    }

    public static PowerShellSessionPool get() {
        return INSTANCE;
    }

    public ConnectionWrapper<APowershellSession> borrowConnection(PowerShellSessionPoolKey key)
            throws AutomationIOException, AutomationAuthenticationException, CommandException, UnknownException {
        try {
            return fPool.borrowObject(key);
        } catch (Exception e) {
            if (e instanceof AutomationIOException)
                throw (AutomationIOException) e;
            if (e instanceof AutomationAuthenticationException)
                throw (AutomationAuthenticationException) e;
            if (e instanceof CommandException)
                throw (CommandException) e;
            if (e instanceof UnknownException)
                throw (UnknownException) e;
            throw new AutomationIOException(e);
        }
    }

    public void returnConnection(PowerShellSessionPoolKey key, ConnectionWrapper<APowershellSession> session) {
        if (session != null)
            fPool.returnObject(key, session);
    }
}
