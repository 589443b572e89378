# Runs command lines and copies files on a computer over WMI and its administrative shares, for
# the agent's discovery sessions when no remote PowerShell session is open. $cred may be null: the
# agent's own account is used then.

# The -ComputerName/-Credential arguments for WMI cmdlets and New-PSDrive.
function remoteArgs {
    param($computer, $cred)
    $a = @{ ComputerName = $computer }
    if ($cred) { $a.Credential = $cred }
    $a
}

# A drive for a UNC folder, opened with the credential.
function remoteDrive {
    param($root, $cred)
    $a = @{ Name = 'snc' + [guid]::NewGuid().ToString('N'); PSProvider = 'FileSystem'; Root = $root }
    if ($cred) { $a.Credential = $cred }
    New-PSDrive @a -ErrorAction Stop
}

# Starts "cmd.exe /c command" on the computer, waits for it and returns what it printed.
function launchProcess {
    param($computer, $cred, $command)
    $a = remoteArgs $computer $cred
    $os = Get-WmiObject @a -Class Win32_OperatingSystem -ErrorAction Stop
    $name = 'snc_' + [guid]::NewGuid().ToString('N') + '.txt'
    $out = Join-Path $os.WindowsDirectory ('Temp\' + $name)
    $proc = Invoke-WmiMethod @a -Class Win32_Process -Name Create -ArgumentList "cmd.exe /c $command > `"$out`" 2>&1" -ErrorAction Stop
    if ($proc.ReturnValue -ne 0) { throw "Unable to start the process on ${computer}: error $($proc.ReturnValue)" }
    while (Get-WmiObject @a -Class Win32_Process -Filter "ProcessId = $($proc.ProcessId)") { Start-Sleep -Milliseconds 300 }
    $drive = remoteDrive ('\\' + $computer + '\' + $os.WindowsDirectory.Replace(':', '$') + '\Temp') $cred
    try {
        Get-Content -Raw -Path ($drive.Name + ':\' + $name)
        Remove-Item -Force -Path ($drive.Name + ':\' + $name)
    } finally {
        Remove-PSDrive -Name $drive.Name
    }
}

# Copies a local file into a folder of a share (\\computer\share\folder), making the folder.
function putFile {
    param($computer, $cred, $srcPath, $folderPath, $fileName)
    $drive = remoteDrive (Split-Path $folderPath -Parent) $cred
    try {
        $folder = $drive.Name + ':\' + (Split-Path $folderPath -Leaf)
        $null = New-Item -ItemType Directory -Force -Path $folder
        Copy-Item -Force -Path $srcPath -Destination (Join-Path $folder $fileName)
    } finally {
        Remove-PSDrive -Name $drive.Name
    }
}
