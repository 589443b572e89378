# Wrapper that the Powershell probe runs for each generated script: it makes $cred from the
# credential the agent passes in SNCUser and SNCPass, checks it against the target, then runs
# the script. Exit codes: 0 done, 1 the credential was refused, 3 the agent's own account was
# refused, 4 the script failed.
param([string]$computer, [string]$user, [string]$password, [string]$script, $useCred, $isMid, $remoteExecution, $isDiscovery, $debug, $logInfo, $skipTest)

$cred = $null
if ($env:SNCUser) {
    $cred = New-Object System.Management.Automation.PSCredential($env:SNCUser, (ConvertTo-SecureString $env:SNCPass -AsPlainText -Force))
}
try {
    if ($cred) {
        $null = Get-WmiObject -Class Win32_ComputerSystem -ComputerName $computer -Credential $cred -ErrorAction Stop
    } else {
        $null = Get-WmiObject -Class Win32_ComputerSystem -ComputerName $computer -ErrorAction Stop
    }
} catch {
    Write-Error $_
    if ($cred) { exit 1 }
    exit 3
}
try {
    & $script
} catch {
    Write-Error $_
    exit 4
}
exit 0
