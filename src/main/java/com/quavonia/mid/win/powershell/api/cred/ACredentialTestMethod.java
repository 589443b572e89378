package com.quavonia.mid.win.powershell.api.cred;

public abstract class ACredentialTestMethod {
  private static final String fMethodNamePrefix = "testCredential";

  /**
   * The command that can be executed on the host to test whether the credential has been accepted.
   * @return String
   */
  public String getTestCommand() {
    // The test command is the method name itself, e.g. "testCredentialWMI" for the WMI subclass.
    return getMethodName();
  }

  /** The name of the test command. */
  public String getMethodName() {
    return fMethodNamePrefix + getMethodType();
  }

  /** A descriptive name for the method type. */
  public abstract String getMethodType();
}
