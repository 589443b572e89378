# Registry reads for the agent's sessions: the values of one key of $computer, each as Name,
# Type and Value (a subkey with the Type Key), printed by the caller with format-list.

function Get-RegistryDataWMI {
    param($hive, $key)
    $reg = Get-WmiObject -List -Class StdRegProv -Namespace 'root\default' -ComputerName $computer -Credential $cred
    $types = @{ 1 = 'REG_SZ'; 2 = 'REG_EXPAND_SZ'; 3 = 'REG_BINARY'; 4 = 'REG_DWORD'; 7 = 'REG_MULTI_SZ'; 11 = 'REG_QWORD' }
    $values = $reg.EnumValues([uint32]$hive, $key)
    $i = 0
    foreach ($name in $values.sNames) {
        $type = $values.Types[$i]
        $i = $i + 1
        if ($type -eq 1) { $value = $reg.GetStringValue([uint32]$hive, $key, $name).sValue }
        elseif ($type -eq 2) { $value = $reg.GetExpandedStringValue([uint32]$hive, $key, $name).sValue }
        elseif ($type -eq 3) { $value = $reg.GetBinaryValue([uint32]$hive, $key, $name).uValue -join ',' }
        elseif ($type -eq 4) { $value = $reg.GetDWORDValue([uint32]$hive, $key, $name).uValue }
        elseif ($type -eq 7) { $value = $reg.GetMultiStringValue([uint32]$hive, $key, $name).sValue -join ',' }
        elseif ($type -eq 11) { $value = $reg.GetQWORDValue([uint32]$hive, $key, $name).uValue }
        New-Object PSObject -Property ([ordered]@{ Name = $name; Type = $types[[int]$type]; Value = $value })
    }
    foreach ($sub in $reg.EnumKey([uint32]$hive, $key).sNames) {
        New-Object PSObject -Property ([ordered]@{ Name = $sub; Type = 'Key'; Value = '' })
    }
}

function Get-RegistryDataPS {
    param($key)
    Invoke-Command -Session $session -ArgumentList $key -ScriptBlock {
        param($key)
        $item = Get-Item -Path "Registry::$key"
        foreach ($name in $item.GetValueNames()) {
            New-Object PSObject -Property ([ordered]@{ Name = $name; Type = $item.GetValueKind($name); Value = $item.GetValue($name) })
        }
        foreach ($sub in $item.GetSubKeyNames()) {
            New-Object PSObject -Property ([ordered]@{ Name = $sub; Type = 'Key'; Value = '' })
        }
    }
}
