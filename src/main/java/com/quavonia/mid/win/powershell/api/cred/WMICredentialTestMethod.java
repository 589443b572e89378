/*
 * Supplies type "WMI", making the inherited test command testCredentialWMI.
 */
package com.quavonia.mid.win.powershell.api.cred;

public class WMICredentialTestMethod extends ACredentialTestMethod {
  private static final String fMethodType = "WMI";

  @Override
  public String getMethodType() {
    return fMethodType;
  }
}
