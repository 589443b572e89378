# Process details that WMI does not give (ProcessWmiCommandUtil): the environment and current
# directory from a process's environment block (PEB), and whether it is a 32 or 64 bit image.
# getProcessInfo -ps $ps -pid N runs Get-PEB on the session's computer and returns
#   environment (Name/Value in list form) SEPARATOR_SEPARATOR_SEPARATOR current directory
#   SEPARATOR_SEPARATOR_SEPARATOR image type
# The block is read at the offsets of a 64 bit process; of a 32 bit one only the type is given.

function Get-PEB {
    param($processId)
    if (-not ('SncPeb' -as [type])) {
        Add-Type -TypeDefinition @'
using System;
using System.Runtime.InteropServices;
using System.Text;
public static class SncPeb {
    [DllImport("ntdll.dll")] static extern int NtQueryInformationProcess(IntPtr h, int infoClass, long[] info, int size, IntPtr returned);
    [DllImport("kernel32.dll")] static extern IntPtr OpenProcess(int access, bool inherit, int pid);
    [DllImport("kernel32.dll")] static extern bool ReadProcessMemory(IntPtr h, IntPtr address, byte[] buffer, int size, IntPtr read);
    [DllImport("kernel32.dll")] static extern bool IsWow64Process(IntPtr h, out bool wow64);
    [DllImport("kernel32.dll")] static extern bool CloseHandle(IntPtr h);

    static byte[] Read(IntPtr h, long address, int size) {
        byte[] b = new byte[size];
        if (!ReadProcessMemory(h, new IntPtr(address), b, size, IntPtr.Zero))
            throw new Exception("Cannot read the memory of the process");
        return b;
    }

    public static string[] Get(int pid) {
        IntPtr h = OpenProcess(0x0410, false, pid); // query information, read memory
        if (h == IntPtr.Zero)
            throw new Exception("Cannot open process " + pid);
        try {
            bool wow64;
            IsWow64Process(h, out wow64);
            if (wow64 || IntPtr.Size == 4)
                return new string[] { "", "", "32" };
            long[] basic = new long[6]; // PROCESS_BASIC_INFORMATION: the PEB's address second
            NtQueryInformationProcess(h, 0, basic, 48, IntPtr.Zero);
            long parameters = BitConverter.ToInt64(Read(h, basic[1] + 0x20, 8), 0);
            byte[] p = Read(h, parameters, 0x3F8);
            string dir = Encoding.Unicode.GetString(Read(h, BitConverter.ToInt64(p, 0x40), BitConverter.ToUInt16(p, 0x38)));
            string env = Encoding.Unicode.GetString(Read(h, BitConverter.ToInt64(p, 0x80), (int) BitConverter.ToInt64(p, 0x3F0)));
            return new string[] { env, dir, "64" };
        } finally {
            CloseHandle(h);
        }
    }
}
'@
    }
    $peb = [SncPeb]::Get($processId)
    $vars = foreach ($entry in $peb[0].Split([char]0)) {
        $i = $entry.IndexOf('=', 1)
        if ($i -gt 0) { New-Object PSObject -Property ([ordered]@{ Name = $entry.Substring(0, $i); Value = $entry.Substring($i + 1) }) }
    }
    (($vars | Format-List | Out-String), $peb[1].TrimEnd('\'), $peb[2]) -join 'SEPARATOR_SEPARATOR_SEPARATOR'
}

function getProcessInfo {
    param($ps, $pidNumber)
    Invoke-Command -Session $ps -ScriptBlock ${function:Get-PEB} -ArgumentList $pidNumber
}
