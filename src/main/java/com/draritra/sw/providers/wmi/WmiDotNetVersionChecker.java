/*
 * Decides whether an installed .NET Framework version satisfies a comma-separated list of required
 * versions by running `reg query` recursively over the NDP registry key. Each `Version REG_SZ`
 * value found is reduced to its first three characters and matched against the list. Any failure
 * is left in `fError`, which every check resets.
 */
package com.draritra.sw.providers.wmi;

import com.glide.util.CsvUtil;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.draritra.sw.context.support.proc.LocalCommandRunner;
import com.draritra.sw.exception.CommandFailureException;
import com.draritra.sw.exception.ExceptionCode;
import com.draritra.sw.log.DiscoLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WmiDotNetVersionChecker checks the installed .NET versions. If not installed or .NET version is not among supported versions an error is generated.
 *
 */

public class WmiDotNetVersionChecker {

   private LocalCommandRunner fRunner;
   /**
    * Recursive query (`/s`) so version values in every subkey appear in one output.
    */
   private String fCommand = "reg query \"HKLM\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\" /s";
   
   private static DiscoLog fLog = DiscoLog.getLogger(WmiDotNetVersionChecker.class);
   private String  fError = "";
   // Version           REG_SZ       4.0.30319
   // The pattern will return the .NET version without spaces
   private Pattern fVersionLinePattern; 

   public WmiDotNetVersionChecker()
   {
      fRunner = new LocalCommandRunner();  
      // `matches` is used with this pattern, so a line must start with whitespace and end right
      // after the dotted version. For example, `"    Version    REG_SZ    4.0.30319"` captures
      // `"4.0.30319"`.
      fVersionLinePattern = Pattern.compile("\\s+Version\\s+REG_SZ\\s+(\\d+[.\\d+]+)");
   }

   public boolean isWindows() {
      return SystemUtil.isWindows();
   }
   
   /**
    * Returns `true` off Windows, or when `requiredVersion` is nil or `"*"`. Otherwise it returns
    * `true` on the first installed version whose first three characters appear inside a listed
    * entry. For example, `"4.0.30319"` gives `"4.0"`, which is found in a list entry `"4.0"` or
    * `"4.0.30319"`. Versions shorter than three characters are recorded but never matched.
    */
   public boolean checkDotNetVersion(String requiredVersion) {
      fError = "";
      
      if (!isWindows()) {
         return true;
      }
      
      // Exit without error if there is no version list at all 
      if(StringUtil.nil(requiredVersion)){
         return true;
      }
      // Exit without error if any version is accepted
      if("*".equals(requiredVersion)){
         return true;
      }
      
      
      
      List<String> supportedVersions = CsvUtil.toStringList(requiredVersion);
      List<String> installedVersions = new ArrayList<String>();
      
      fLog.debugex("Running on Windows");
      
      String response = null;
      try {
         response = getDotNetVersions();
      }catch(Exception e) {
         fError = e.getMessage();
         return false;
      }
      
      String[] lines = response.split("\\r?\\n");
                  
         for(String line : lines) {
            Matcher matcher = fVersionLinePattern.matcher(line);
            if(matcher.matches()) {
               String dotNetVersion = matcher.group(1);
               if (! StringUtil.nil(dotNetVersion)) {
                  fLog.debugex(".NET version "+ dotNetVersion + " installed");
                  installedVersions.add(dotNetVersion);
                  if (dotNetVersion.length() >= 3) {
                     String mainVersion = dotNetVersion.substring(0, 3);
                     for(String supportedVersion : supportedVersions) {
                        if(supportedVersion.contains(mainVersion)) {
                           fLog.debug("Supported version: " + supportedVersion+ ". Installed version: " + mainVersion );
                           return true;
                        }
                     }
                  }
               }
            }
         }
         // The message depends on whether any `Version` line was parsed at all, so it separates a
         // missing .NET from an unsupported one.
         if(installedVersions.isEmpty()) {
            fError =  ".NET is not installed. Please install one of the supported versions; " + supportedVersions.toString();
         } else {
            fError =  "None of the supported .NET versions is installed. " +
                 "Supported versions: " + supportedVersions + ". " +
                 "Installed versions: " + installedVersions.toString();
         }
         return false;
   }
   
   public String  getDotNetVersions() {
      // Uses a 2000 ms timeout. A non-zero exit is thrown as a `CommandFailureException` carrying
      // the command, `"localhost"` and the exit code.
      int exitCode =  fRunner.executeCommandWithTimeout(fCommand, 2000L);
      if ( exitCode != 0 ) {
         // Command failed, throw exception
         throw new CommandFailureException(ExceptionCode.COMMAND_FAILED, new Object[] { fCommand, "localhost", Integer.valueOf(exitCode), ""});
      }
      
      
      return fRunner.getStdout();
   }

   public String getError() {
      return fError;
   }


}
