# Remote PowerShell sessions to a target host over WinRM; the agent passes its WinRM settings as
# $env:SNC_<name> variables (SNC_WinRMPort: the remote port).

# -- used by ADMEnhanced\ADMELauncherWinRM.psm1 (ADMEPowershell)

# A session to the host (-Host), with the credential when one is given; the WinRM port setting
# applies when set.
function CreatePSSessionWithComputerName {
    param([string]$HostName, $Credential, [string]$ConfigurationName)
    $session = @{ ComputerName = $HostName }
    if ($Credential) { $session.Credential = $Credential }
    if ($env:SNC_WinRMPort) { $session.Port = $env:SNC_WinRMPort }
    if ($ConfigurationName) { $session.ConfigurationName = $ConfigurationName }
    New-PSSession @session
}
