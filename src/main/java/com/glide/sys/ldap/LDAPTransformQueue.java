/*
 * Sends each batch of collected records to a new LDAPListenTransform thread bound to the listen
 * probe, sharing the queue's semaphore to limit concurrent transforms. transformAndWait does
 * nothing here, so synchronous mode only sets fWait.
 */
package com.glide.sys.ldap;

import com.glide.script.api.GlideScriptable;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.probe.LDAPListenProbe;

@GlideScriptable(name = "GlideLDAPTransformQueue")
public class LDAPTransformQueue
extends AbstractLDAPTransformQueue
implements IECC
{
	private LDAPListenProbe fListenProbe;

	/**
	 * Create an LDAPTransformQueue instance
	 * 
	 * @param listenProbe  The listen probe which utilizes this LDAPTransformQueue
	 */
	public LDAPTransformQueue(LDAPListenProbe listenProbe) {
		fListenProbe = listenProbe;
	}


    /**
     * No-op
     */
    protected void transformAndWait() {

	}


    /**
     * Create a new LDAPListenTransform and send it off to be processed
     */
    @Override
    protected void transform() 
    {
		// Each call starts a separate thread; its name is "LDAP Transform" followed directly by
		// the server id, so id abc gives "LDAP Transformabc".
		LDAPListenTransform llt = new LDAPListenTransform(fListenProbe);
		llt.setList(fRecords);
		llt.setSemaphore(fSemaphore);
		llt.startThread("LDAP Transform" + fServerID);
	}


    /**
     * Marks this queue to wait
     */
    @Override
    public void setSynchronous() 
    {
		fWait = true;
	}
}
