# WMI and registry reads for the agent's discovery sessions (WMIProviderPowerShellAdapter).
# Fields are collected with addFetch (the syntax of WMI_FetchData: [namespace\]Class.Property, or
# a registry value as HIVE/key/.../Name) and read at once by fetch, which returns
#   <wmi><Class><Property>value</Property></Class>...<Registry><entry key="HIVE\key">
#   <entry key="Name"><value>data</value></entry></entry></Registry></wmi>
# Registry values are read through StdRegProv (Get-RegistryDataWMI of the RegistryAPI module, on
# the session's $computer with $cred); a failure is reported in an <error> element.

function initRegistryVariables {
    $script:fetchFields = @()
}

function addFetch {
    param($field)
    $script:fetchFields = @($script:fetchFields) + $field
}

# StdRegProv's number of a hive (short or long name).
function hiveNumber {
    param($hive)
    switch -regex ($hive) {
        '^(HKCR|HKEY_CLASSES_ROOT)$' { [uint32]2147483648 }
        '^(HKCU|HKEY_CURRENT_USER)$' { [uint32]2147483649 }
        '^(HKLM|HKEY_LOCAL_MACHINE)$' { [uint32]2147483650 }
        '^(HKU|HKEY_USERS)$' { [uint32]2147483651 }
        default { throw "Unknown registry hive $hive" }
    }
}

# The values (Name, Type, Value) of a key, or its subkeys with -keys.
function registryItems {
    param($hive, $key, [switch]$keys)
    Get-RegistryDataWMI -hive (hiveNumber $hive) -key $key | Where-Object { ($_.Type -eq 'Key') -eq [bool]$keys }
}

function fetch {
    param($computer, $cred)
    $a = remoteArgs $computer $cred
    $classes = [ordered]@{}
    $values = @()
    foreach ($field in $script:fetchFields) {
        if ($field -match '^(HKCR|HKCU|HKLM|HKU|HKEY_CLASSES_ROOT|HKEY_CURRENT_USER|HKEY_LOCAL_MACHINE|HKEY_USERS)[\\/](.+)[\\/]([^\\/]+)$') {
            $values += , @($Matches[1], $Matches[2].Replace('/', '\'), $Matches[3])
            continue
        }
        $i = $field.LastIndexOf('\')
        $ns = 'root\cimv2'
        if ($i -gt 0) { $ns = $field.Substring(0, $i) }
        $cls, $prop = $field.Substring($i + 1).Split('.', 2)
        $classes[$ns + '|' + $cls] = @($classes[$ns + '|' + $cls]) + $prop
    }
    $xml = '<wmi>'
    foreach ($nc in $classes.Keys) {
        $ns, $cls = $nc.Split('|')
        $props = $classes[$nc]
        try {
            foreach ($o in Get-WmiObject @a -Namespace $ns -Query ('Select ' + ($props -join ',') + ' from ' + $cls) -ErrorAction Stop) {
                $xml += '<' + $cls + '>'
                foreach ($p in $props) { $xml += xmlElement $p $o.$p }
                $xml += '</' + $cls + '>'
            }
        } catch {
            $xml += xmlElement 'error' (errorText $_)
        }
    }
    if ($values.Count) {
        $xml += '<Registry>'
        foreach ($v in $values) {
            try {
                $item = registryItems $v[0] $v[1] | Where-Object { $_.Name -eq $v[2] }
                $xml += '<entry key="' + (xmlEscape ($v[0] + '\' + $v[1])) + '"><entry key="' + (xmlEscape $v[2]) + '">'
                $xml += (xmlElement 'value' $item.Value) + '</entry></entry>'
            } catch {
                $xml += xmlElement 'error' (errorText $_)
            }
        }
        $xml += '</Registry>'
    }
    $xml + '</wmi>'
}

# The keys a path names, its * parts expanded to the subkeys there.
function expandKeys {
    param($hive, $key)
    $keys = @('')
    foreach ($part in $key.Split('\')) {
        $next = @()
        foreach ($k in $keys) {
            if ($part -eq '*') {
                $next += registryItems $hive $k -keys | ForEach-Object { ($k + '\' + $_.Name).TrimStart('\') }
            } else {
                $next += ($k + '\' + $part).TrimStart('\')
            }
        }
        $keys = $next
    }
    $keys
}

# The values of a key (HIVE\path, * allowed) as <result><key name=".."><value name="..">data
# </value></key></result>.
function Get-RegistryValues {
    param($path, $computer, $cred)
    $hive, $key = $path.Split('\', 2)
    $xml = '<result>'
    try {
        foreach ($k in expandKeys $hive $key) {
            $xml += '<key name="' + (xmlEscape ($hive + '\' + $k)) + '">'
            foreach ($v in registryItems $hive $k) {
                $xml += '<value name="' + (xmlEscape $v.Name) + '">' + (xmlEscape $v.Value) + '</value>'
            }
            $xml += '</key>'
        }
    } catch {
        $xml += xmlElement 'error' (errorText $_)
    }
    $xml + '</result>'
}

# The subkeys of a key (HIVE\path), comma-separated.
function Get-RegistryKeys {
    param($path, $computer, $cred)
    $hive, $key = $path.Split('\', 2)
    (registryItems $hive $key -keys | ForEach-Object { $_.Name }) -join ','
}
