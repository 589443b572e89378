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

# A local session's WMI commands go to the target with the tested credential from here on.
function startImpersonation {
    $global:PSDefaultParameterValues = @{ 'Get-WmiObject:ComputerName' = $computer; 'Get-WmiObject:Credential' = $cred }
    return $null
}

function endImpersonation {
    param($context)
    $global:PSDefaultParameterValues = @{}
}
