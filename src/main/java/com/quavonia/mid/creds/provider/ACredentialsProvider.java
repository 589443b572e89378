/*
 * Empty abstract base; subclasses supply every ICredentialsProvider method.
 */
package com.quavonia.mid.creds.provider;

import com.draritra.automation_common.integration.creds.ICredentialsProvider;

public abstract class ACredentialsProvider implements ICredentialsProvider
{

}
