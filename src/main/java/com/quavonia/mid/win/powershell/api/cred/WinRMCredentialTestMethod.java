/*
 * Supplies type "WinRM", making the inherited test command testCredentialWinRM.
 */
package com.quavonia.mid.win.powershell.api.cred;

public class WinRMCredentialTestMethod extends ACredentialTestMethod {
  private static final String fMethodType = "WinRM";

  @Override
  public String getMethodType() {
    return fMethodType;
  }
}
