# Remote PowerShell sessions to a target host over WinRM, for the agent's discovery sessions and
# ADMEPowershell; the agent passes its WinRM settings as $env:SNC_<name> variables (SNC_WinRMPort:
# the remote port).

# ---- WMI discovery session (PowerShellCommandSessionFactory, WMIProviderPowerShellAdapter):
# $ps = CreatePSSessionWithComputerName opens the session; the adapter then runs its commands in
# it with Invoke-Command -Session $ps or through the functions below. ADMEnhanced\ADMELauncherWinRM.psm1
# opens its session with it too.

# A PSSession to the host (-Host), or nothing when it cannot be opened.
function CreatePSSessionWithComputerName {
    param($HostName, $Credential, $ConfigurationName)
    if (-not $ConfigurationName) { $ConfigurationName = $PSSessionConfigurationName }
    $port = 5985
    if ($env:SNC_WinRMPort) { $port = $env:SNC_WinRMPort }
    try {
        if ($Credential) {
            New-PSSession -ComputerName $HostName -Credential $Credential -ConfigurationName $ConfigurationName -Port $port -ErrorAction Stop
        } else {
            New-PSSession -ComputerName $HostName -ConfigurationName $ConfigurationName -Port $port -ErrorAction Stop
        }
    } catch {
    }
}

# Runs a command line on the session's computer and returns its output (errors included).
function launchProcessRemotePS {
    param($ps, $command)
    Invoke-Command -Session $ps -ArgumentList $command -ScriptBlock {
        param($command)
        cmd.exe /c $command 2>&1 | Out-String
    }
}

# Copies a local file into a folder of the session's computer.
function putFileRemotePS {
    param($ps, $srcPath, $folderPath)
    Invoke-Command -Session $ps -ArgumentList $folderPath -ScriptBlock {
        param($folderPath)
        $null = New-Item -ItemType Directory -Force -Path $folderPath
    }
    Copy-Item -Path $srcPath -Destination $folderPath -ToSession $ps -Force
}
