# Credential checks for the agent's PowerShell sessions: the session passes the credential in
# $env:SNC_username and $env:SNC_password and the target in $computer; a test returns the
# credential ($cred) or fails with the target's error.

function getCredential {
    New-Object System.Management.Automation.PSCredential($env:SNC_username, (ConvertTo-SecureString $env:SNC_password -AsPlainText -Force))
}

function testCredentialWMI {
    $cred = getCredential
    $null = Get-WmiObject -Class Win32_ComputerSystem -ComputerName $computer -Credential $cred -ErrorAction Stop
    return $cred
}

function testCredentialWinRM {
    $cred = getCredential
    $null = Invoke-Command -ComputerName $computer -Credential $cred -ScriptBlock { 1 } -ErrorAction Stop
    return $cred
}

# Commands of a local session pass -Credential $cred themselves, so there is nothing to take on.
function startImpersonation {
    return $null
}

function endImpersonation {
    param($context)
}
