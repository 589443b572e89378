# Launcher for the enhanced discovery scripts over WinRM: the agent imports PSRemoteSession.psm1
# and then this module into a local session, sets $computer, $MID_HOME and $isLocal (the target
# is the agent's own host), makes $cred with getCred for a remote target and passes the probe's
# parameters as $env:SNC_<name> variables, then runs the script, which reaches the target through
# runOnTarget.

function getCred {
    param([string]$user, [string]$password)
    New-Object System.Management.Automation.PSCredential($user, (ConvertTo-SecureString $password -AsPlainText -Force))
}

# Runs a script block on the target in a remote session opened with $cred.
function runOnTarget {
    param([scriptblock]$block)
    if ($isLocal) { return & $block }
    $session = CreatePSSessionWithComputerName -HostName $computer -Credential $cred
    Invoke-Command -Session $session -ScriptBlock $block
    Remove-PSSession $session
}
