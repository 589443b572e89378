/*
 * Supplies the master account credential of a cloud request when no credential id is given.
 */
package com.draritra.sw.commands.cloud;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.sw.commands.arguments.CloudApiCommandArguments;

public interface IMasterAccountCredentialProvider {
    Credential getMasterAccountCredential(CloudApiCommandArguments input);
}
