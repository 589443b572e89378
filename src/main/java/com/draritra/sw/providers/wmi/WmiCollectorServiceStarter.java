/*
 * Makes sure the WMI collector Windows service exists and is running, using `sc.exe`, `netstat`
 * and `tasklist` commands run through one shared `LocalCommandRunner`. `checkService` first
 * queries the service state. It then creates, starts or restarts the service, checking beforehand
 * that the configured port is not already held by another listener. Every start goes through
 * `startService`, which may repoint the service binary, rewrite the port in the collector's ini
 * file, and then hand off to `startWmiCollector`. `startWmiCollector` removes duplicate services
 * that share the same executable, runs `sc start` and waits a configurable time. Failures are
 * recorded in `fError`, which `getServiceStatus` clears at the start of each check and callers
 * read through `getError`.
 */
package com.draritra.sw.providers.wmi;

import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.glide.util.ThreadUtil;
import com.quavonia.mid.IMainConstants;
import com.quavonia.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.sw.context.support.proc.LocalCommandRunner;
import com.draritra.sw.log.DiscoLog;
import com.draritra.sw.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WmiCollectorServiceStarter checks whether the service is installed and starts the service if not running.
 *
 */
public class WmiCollectorServiceStarter implements IMainConstants {

   /**
    * All shell commands go through this runner, and output is read from it right after each
    * command, so replacing it with `setRunner` redirects every step.
    */
   private LocalCommandRunner fRunner;
   private final String  fServiceNameTag = "SERVICE_NAME";
   /**
    * Used both to build the `sc` commands and to pick this service's block out of `sc query`
    * output; the constructor may override it from config.
    */
   private String fServiceNameExpectedValue = "ServiceNow WMI Collector";
   
   // STATE value, for example :   "   STATE              : 4  RUNNING"
   private final String fStateTag = "STATE";
   /**
    * Absolute path handed to `sc create` and `sc config binPath=`, and compared against nothing
    * else; `deleteRedundantServices` compares `BINARY_PATH_NAME` values instead.
    */
   private String fFullPathToExe;

   //  Possible Service States
   private final int NOT_INSTALLED = 0;
   /**
    * Codes returned by `getServiceStatus` and branched on in `checkService`.
    */
   private final int INSTALLED_NOT_RUNNING = 1;
   private final int RUNNING = 2;
   
   private static DiscoLog fLog = DiscoLog.getLogger(WmiCollectorServiceStarter.class);
   /**
    * Empty means no error; `checkService` treats any non-empty value after the status query as a
    * failure.
    */
   private String  fError = "";
   private String  fGetStatusCommand;
   private String  fStartServiceCommand;
   private String  fChangeBinPathCommand;
   private String fHomeDir;
   private String fWmiDir;
   private String fConfFile;
   private String fPort;
   /**
    * Millisecond delays are kept as strings and parsed only when a sleep happens, so a bad config
    * value surfaces at that point rather than here.
    */
   private String fSleepAfterStart;
   private String fSleepAfterStop;
 
   public WmiCollectorServiceStarter()
   {
      fRunner = new LocalCommandRunner();

      // Falls back to the default name when the config property is nil; otherwise the configured
      // name is used everywhere, including the quoted `sc` arguments.
      fServiceNameExpectedValue = "ServiceNow WMI Collector";
 		if(StringUtil.notNil
 		(Config.get().getProperty(MIDConfigParameter.WMI_SERVICE_NAME))) {
 		   fServiceNameExpectedValue = Config.get().getProperty(MIDConfigParameter.WMI_SERVICE_NAME);
 		}
 		
 		fLog.debug("WMI collector service name is " + fServiceNameExpectedValue);

 		// Default port is `"8585"`; the value is used both to look for listeners with `netstat`
 		// and to rewrite the `port=` line in the ini file.
 		fPort = Config.get().getProperty(MIDConfigParameter.WMI_PROCESS_PORT, "8585");
 		
      fGetStatusCommand = "sc.exe query \"" + fServiceNameExpectedValue + "\"";
      
      fStartServiceCommand = "sc.exe start \"" + fServiceNameExpectedValue + "\"";
      // Trailing space after `binPath=` is part of the `sc` syntax, so `setBinPathOnService` only
      // appends the quoted exe path.
      fChangeBinPathCommand = "sc.exe config  \"" + fServiceNameExpectedValue +"\" binPath= ";

      // Full path to service exe
      fHomeDir =  Config.get().getProperty("home_dir");
      fWmiDir =  fHomeDir + File.separator + "bin" + File.separator + "sw_wmi" + File.separator;
		fFullPathToExe = fWmiDir + "bin" + File.separator + "wmi_collector.exe";
		
		fConfFile = fWmiDir + File.separator + "conf" + File.separator + "wmi_collector.ini";
	
		// Default 8000 ms wait after a start; overridden only when
		// `mid.sa.wmi_sleep_after_start_ms` is non-nil.
		fSleepAfterStart = "8000";
		if(StringUtil.notNil(Config.get().getProperty("mid.sa.wmi_sleep_after_start_ms"))) {
		   fSleepAfterStart = Config.get().getProperty("mid.sa.wmi_sleep_after_start_ms"); 
		}
		
		// Default 10000 ms wait between stopping and deleting a redundant service.
		fSleepAfterStop = "10000";
      if(StringUtil.notNil(Config.get().getProperty("mid.sa.wmi_sleep_after_stop_ms"))) {
         fSleepAfterStop = Config.get().getProperty("mid.sa.wmi_sleep_after_stop_ms"); 
      }
   }

   /**
    * Returns `true` when the service ends up running, or was already running and no restart was
    * asked for. Example: the status is `INSTALLED_NOT_RUNNING` and the port is free, so the result
    * is whatever `startService` returns. On non-Windows the status is always `RUNNING`, so with
    * `restartIfRunning` false this returns `true` without running any command.
    */
   public boolean checkService(boolean restartIfRunning) {
	  
      int serviceStatus = getServiceStatus();
      
      // `getServiceStatus` resets `fError` and sets it only when `sc query` fails with an exit
      // code other than 0 or 1060, so an unknown state stops here instead of creating a second
      // service.
      if(StringUtil.notNil(fError)) {
         return false;
      }
      if(serviceStatus == NOT_INSTALLED) {

	  	  // The port is checked before creating the service, because a port already in use by
	  	  // another process would stop the new collector from listening.
	  	  if(! checkWmiCollectorPort()) {
	  		  return false;
	  	  }
    	  
         fLog.debugex("Installing and starting the WMI service");

         // `start= auto` registers the service to start on boot; a non-zero exit code aborts
         // before any start is tried.
         int exitCode = fRunner.executeCommand("sc.exe create \"" + fServiceNameExpectedValue + "\" binPath= \"" + fFullPathToExe + "\" start= auto");

		   if ( exitCode != 0 ) {
		      fError = "Unable to create WMI service: exit code " + Integer.toString(exitCode) + "\n" +
		              fRunner.getStdout();
		      fLog.debugex(fError);
		      return false;
		   }
		   
		   // Add the restart actions after a failure
		   // Reset Period - Specifies the time, in seconds, after which to reset the failure count to zero if there are no failures.
       fRunner.executeCommand("sc.exe failure \"" + fServiceNameExpectedValue + "\" reset= 86400 actions= restart/1/restart/1/restart/1");
		 
		   // The exit code of the failure-actions command above is not checked, so a failure there
		   // does not prevent the start.
		   if (startService()) {
		      fLog.debugex("WMI service successfully started.");
		      return true;
		   } else {
		      return false;
		   }
      } else if (serviceStatus == INSTALLED_NOT_RUNNING ) {

   	  if(! checkWmiCollectorPort()) {
   		  return false;
   	  }
   	  
         fLog.debugex("WMI Service not running. Starting the WMI service");
         if (startService()) {
             return true;
          } else {
             return false;
          }
      } else if (serviceStatus == RUNNING && restartIfRunning) {
         fLog.debugex("WMI Service is running but not responding. Stopping and starting it");
         // Passing `false` leaves `log4net.dll` holders alone; a non-zero stop exit code only sets
         // `fError` and the start is still attempted.
         stopService(false);
         return startService();
      } else {
         return true;
      }
   }
   
   public boolean checkWmiCollectorPort()  {
	   if(!SystemUtil.isWindows()) {
		   return true;
	   }
	   
	   //netstat -ano | findstr LISTEN | findstr 8585
	   
	   int exitCode = fRunner.executeCommand("netstat -ano | findstr LISTEN | findstr " + fPort);
	   
       if ( exitCode == 0 ) {
      	  String netstatResponse = fRunner.getStdout();
      	  
      	  // "TCP    0.0.0.0:8585           0.0.0.0:0              LISTENING       3200"
      	  if(StringUtil.nil(netstatResponse)) {
      		  return true;
      	  }
      	  
      	  for(String line : netstatResponse.trim().split("\\r?\\n")) {
      	  String[] parts = line.trim().split("\\s+");
      	  if(parts == null || parts.length < 5) {
      		  continue;
      	  }
      	  
      	  //"0.0.0.0:8585"
      	  String localAddress = parts[1];
      	  
      	  String[] addressParts = localAddress.split(":");
      	  
      	  // An address with more than one colon, such as a bracketed IPv6 form, does not split
      	  // into exactly two parts and is treated as free.
      	  if(addressParts == null || addressParts.length != 2) {
      		  continue;
      	  }
      	  if(addressParts[1].equals(String.valueOf(fPort))) {
      		  fError = "Port " + fPort +" is taken by another process" +
      				   " and can't be used the the WMI collector service. " +
      				   "Find a port which is not occupied and set the" +
      				   " MID parameter mid.servicewatch.wmi.port accordingly";
      		      fLog.debugex(fError);    		     
      		      return false;
      	  }
      	  }
       } else {
    	   return true;
       }
       
       return true;
   }
   
   /**
    * Repoints the service at this install's `wmi_collector.exe`. Failure sets `fError` and returns
    * `false`, but `startService` ignores the result and carries on.
    */
   private boolean setBinPathOnService() 
   {
      int exitCode =  fRunner.executeCommand(fChangeBinPathCommand + "\"" + fFullPathToExe + "\"");

	   if ( exitCode != 0 ) {
	      fError = "Unable to change WMI service path to " + fFullPathToExe + ": exit code " + Integer.toString(exitCode) + "\n" +
	              fRunner.getStdout();
	      fLog.debugex(fError);
	      return false;
	   }
	   
	   fLog.debugex("WMI service path changed successfully to " + fFullPathToExe + ".");   		   
	   return true;      
   }
   
   private boolean startService() {

	   // Defaults to `true` when the property is absent, so the service path is reset before every
	   // start unless this is turned off.
	   boolean changePathFlag = Config.get().getBooleanProperty(MIDConfigParameter.WMI_PROCESS_LOAD_OWN_INSTANCE, true);
	   
	   if(changePathFlag) {
		   setBinPathOnService();
	   }
	   
	   

	   // Write the port to the conf file
	   try {
		   fLog.debug("Updating conf file " + fConfFile);
		   
		   StringBuilder sb = new StringBuilder();
		   
		   boolean portLineFound = false;
		   
		   for(String line : FileUtil.readTextFileLines(fConfFile)) {
			   // `matches` needs the whole line to be `port=` followed by digits, so `"port=8585"`
			   // becomes `"port=9090"` when `fPort` is `"9090"`, while `"port = 8585"` or a line
			   // with trailing spaces is copied unchanged.
			   if(line.matches("port=\\d+")) {
				   String updatedLine = "port=" + fPort;
				   portLineFound = true;
				   sb.append(updatedLine);
			   } else {
				   sb.append(line);
			   }

			   // Every line, including the last, is written back ending in CRLF regardless of the
			   // original line endings.
			   sb.append("\r\n");
		   }
		   
		   // When the file reads as blank or has no `port=` line, it is left untouched and the
		   // service is started with whatever port it already holds.
		   if(sb.toString().trim().isEmpty() || !portLineFound) {
			   fLog.error("Failed to read the file content of " + fConfFile + ". The file will not be updated");
			   return startWmiCollector();
		   }
		   
		   fLog.debug("Updated conf file content:\n" + sb.toString());
		   FileUtil.writeTextFile(fConfFile, sb.toString());
	   } catch (Exception e) {
		   // Read or write errors are only logged; the start below still runs.
		   fLog.error("Failed to read/write " + fConfFile, e);
	   }
	   
	   return startWmiCollector();
   }
   
   
   /**
    * Steps run in a fixed order: duplicates are removed, the shared DLL is prepared, and only then
    * is `sc start` run, so the new process starts from the prepared state. A non-zero exit sets
    * `fError` and returns `false`. Otherwise it returns `true` even if the sleep value cannot be
    * parsed, because that exception is caught and only logged.
    */
   public boolean startWmiCollector() {
	   
	   // Delete redundant WMI collector services
	   deleteRedundantServices();
	   
	   // Prepare the shared DLL before the service starts
	   new WmiCollectorServiceUtils().processSharedDllBeforeStart();
	   
	   int exitCode =  fRunner.executeCommand(fStartServiceCommand);

	   if ( exitCode != 0 ) {
	      fError = "Unable to restart WMI service: exit code " + Integer.toString(exitCode) + "\n" +
	              fRunner.getStdout();
	      fLog.debugex(fError);
	      return false;
	   }
	   
	   fLog.debugex("WMI service successfully restarted." + fRunner.getStdout());   		   
	   
	   // Sleep for some time because WMI collector may need time to load additional things
	   try {
		   long sleepInterval = Long.parseLong(fSleepAfterStart);
		   fLog.debug("Sleeping "+ sleepInterval +" ms while the WMI Collector is starting");
		   ThreadUtil.sleep(sleepInterval);
	   }catch(Exception e) {
		 fLog.warn("Failed to sleep after starting the WMI service", e);  
	   }
	   
	   return true;
   }
   
   // Delete redundant WMI collectors from previous installs and restarts
   private void deleteRedundantServices() {
	   // Get the path to the WMI collector service executable
	   String currentServiceImagePath = getServiceImagePath(fServiceNameExpectedValue);
	   
	   // Get other instances of the WMI collector running on the host which might have been 
	   // started by other installed MID servers in case of auto-upgrade
	   fRunner.executeCommand("tasklist /svc | findstr wmi_collector.exe");
	   // Stdout is taken straight after `tasklist`, before `getServiceImagePath` runs another
	   // command on the shared runner.
	   String result = fRunner.getStdout();
	   
	   // Parse the output like
	   // wmi_collector.exe              8584 ServiceNow WMI Collector
	   String[] lines = result.split("\n");
	   
	   if(lines == null || lines.length == 0) {
		   return;
	   }
	   
	   // Looks for process lines like wmi_collector.exe      3264 ServiceNow WMI Collector 14FF3FCDA4C2
	   Pattern p = Pattern.compile("wmi_collector.exe\\s+[\\d]+\\s+(.+)");
	   
	   // For each line, group 1 captures everything after the PID. For example,
	   // `"wmi_collector.exe 3264 Other Name"` yields `"Other Name"`. A service is removed only
	   // when its `BINARY_PATH_NAME` equals the current service's and its name differs, so the
	   // configured service itself is never deleted here.
	   for(String line : lines) {
		   line = line.trim();
		   
		   // Match the line
		   Matcher m = p.matcher(line);
		   
		   if(m.find()) {
			   // Get the sevice name
			   String serviceName = m.group(1);
			   
			   // Get the executable path of the running service
			   String serviceImagePath = getServiceImagePath(serviceName);
			   // If the executable path matches the one of the current installed service, but the name is a different one
			   if(StringUtil.notNil(serviceImagePath) &&
					   StringUtil.notNil(currentServiceImagePath) && 
					   serviceImagePath.equals(currentServiceImagePath) && 
					   !serviceName.equals(fServiceNameExpectedValue)) {
				   // Stop and delete the service
				   stopAndDeleteService(serviceName);
			   }
		   }
		   
	   }
	   

   }
   
   // Stop the service
   // sc stop   "some service"
   // Delete the service
   // sc delete "some service"
   
   private void stopAndDeleteService(String serviceName) {
	   // Uses `sc` rather than `sc.exe`, and exit codes of both stop and delete are not checked;
	   // only the runner's state is logged.
	   fRunner.executeCommand("sc stop \"" + serviceName + "\"");
	   fLog.debug(fRunner.toString());
	   
	   // Sleep for some time to let WMI collector finish whatever it may be doing
	   fLog.debug("Sleeping "+ fSleepAfterStop +" ms after stopping the WMI Collector");
	   // The pause between stop and delete is `fSleepAfterStop` ms, parsed here without a try
	   // block.
	   ThreadUtil.sleep(Long.parseLong(fSleepAfterStop));

	   fRunner.executeCommand("sc delete \"" + serviceName + "\"");
	   fLog.debug(fRunner.toString());
   }
   
   /**
    * Returns the text after `BINARY_PATH_NAME :` on the first matching line, or `null` for a nil
    * name or output with no such line. Callers treat `null` as "no match" because both paths must
    * be non-nil to compare.
    */
   private String getServiceImagePath(String serviceName) {
	   // Get the image executable path for a given service name
	   if(StringUtil.nil(serviceName)) {
		   return null;
	   }
	   
	   fRunner.executeCommand("sc qc \"" + serviceName + "\" | findstr BINARY_PATH_NAME");
	   String result = fRunner.getStdout();
	   Pattern p = Pattern.compile("BINARY_PATH_NAME\\s+:\\s+(.*)");
	   
	   String[] lines = result.split("\n");
	   if(lines == null || lines.length == 0) {
		   return null;
	   }
	   
	   for(String line : lines) {
		   line = line.trim();
		   
		   Matcher m = p.matcher(line);
		   
		   if(m.find()) {
			   return m.group(1);
		   }
		   
	   }
	   
	   return null;
   }

   /**
    * Force-kills every process that `tasklist /m` lists as having `dllName` loaded. A line counts
    * when its last space-separated token equals the DLL name ignoring case, and the token before
    * it is taken as the PID. For example, `"wmi_collector.exe 3200 log4net.dll"` gives PID 3200.
    */
   private void killDllLockers(String dllName) {
      if (! SystemUtil.isWindows()){
         return;
      }
      fRunner.executeCommand("tasklist /m " + dllName);
      String response = fRunner.getStdout();
      fLog.debug(response);
      String[] responseLines = response.split("\\r?\\n");
      String[] tokens = null;
      int pid = 0;
      for(String responseLine : responseLines) {
          tokens = responseLine.split("\\s");
          if (tokens.length > 2 && dllName.toUpperCase().equals(tokens[tokens.length -1].toUpperCase())) {
             pid = 0;
             try {
                 // A non-numeric second-to-last token resets the PID to 0, so that line is skipped
                 // instead of running `taskkill` on a bad value.
                 pid = Integer.parseInt(tokens[tokens.length -2]);
               }catch(NumberFormatException e) {
                 pid = 0;
            }
            if (pid > 0 ) {
               String killCmd = "taskkill /F /PID  " + Integer.toString(pid) ;
               fLog.debug("Running  " + killCmd);
               fRunner.executeCommand(killCmd);
               fLog.debug(fRunner.getStdout());
            }
          }
      }
   }
   
   /**
    * Does nothing off Windows. A failed stop only records `fError`, and the DLL cleanup still
    * runs, but only when `log4net.dll` exists in the collector's bin folder.
    */
   public void stopService(boolean killDllLockers) {
      if (SystemUtil.isWindows())  {
         fLog.debug("Stopping  WMI service");
         int exitCode =  fRunner.executeCommand("sc.exe stop \"" + fServiceNameExpectedValue + "\"");
         if ( exitCode != 0 ) {
            fError = "Unable stop WMI service: exit code " + Integer.toString(exitCode);
            fLog.debug(fError);
         }
         if (killDllLockers) {
            Path log4NetPath= Paths.get(fWmiDir + "bin\\log4net.dll");
            if (Files.exists(log4NetPath)) {
               fLog.debug("log4net.dll found in the agent sw_wmi\\bin folder");
               killDllLockers("log4net.dll");
            }
         }
         fLog.debug("WMI service successfully stopped.");      
      }
   }
   
   /**
    * Scans `sc query` output line by line for `tag : value` pairs. A `SERVICE_NAME` equal to the
    * expected name opens this service's block. The next `STATE` line then decides the result: `"4
    * RUNNING"` contains `RUNNING` and gives `RUNNING`, while any other state gives
    * `INSTALLED_NOT_RUNNING`. A `SERVICE_NAME` seen first, or reaching the end of output, gives
    * `NOT_INSTALLED`.
    */
   private int getServiceStatus() {
      // sc.exe query "ServiceNow WMI Collector"
      // Return as soon as STATE: RUNNING is found
         
      fError = "";
      boolean bInServiceDescription = false;

      if (SystemUtil.isWindows()) {
         // The timeout is crucial here because query can hang
         fLog.debugex("Running on Windows");
         // The 2000 ms limit keeps a hung `sc query` from blocking the caller.
         int exitCode =  fRunner.executeCommandWithTimeout(fGetStatusCommand, 2000L);
         if ( exitCode == 0 ) {
            // Command was successful
            String response = fRunner.getStdout();
            
            String[] lines = response.split("\\r?\\n");
            
            for(String line : lines) {
               
               // Lines with no colon, or with more than one (for example a value containing a
               // colon), split into a length other than 2 and are skipped.
               String[] tokens = line.split(":");
               
               if(tokens.length != 2) {
                  // skip lines that are not a single "tag : value" pair
                  continue;
               }
               
               String tag = tokens[0].trim();
               String value = tokens[1].trim();
               
               if(bInServiceDescription) {
                  //Return status as soon as SERVICE_NAME or STATE is found
                  if(fStateTag.equals(tag)) {
                     if(value.indexOf("RUNNING") == -1) {
                        return INSTALLED_NOT_RUNNING;
                     } else {
                        return RUNNING;
                     }                  
                  } else if (fServiceNameTag.equals(tag)) {
                     // Another service description started before a STATE line was found
                     return NOT_INSTALLED;
                  }                
               } else {
                  bInServiceDescription = (fServiceNameTag.equals(tag) && fServiceNameExpectedValue.equals(value));
               }
            }
            
            return NOT_INSTALLED;
         } else if (exitCode == 1060) {//The specified service does not exist as an installed service
            fLog.debugex("Service is not installed. Status code is " + exitCode);
            return NOT_INSTALLED;
         } else {
            fError = "Unable to determine WMI service status: exit code " + Integer.toString(exitCode);
            fLog.debugex(fError);
            //If we are not sure just exit to avoid having multiple  instances of  WMI collector running
            return NOT_INSTALLED;
         }
      } else {
         fLog.debugex("Not running on Windows");
         // return RUNNING for compatibility
         return RUNNING;
      }
   } 
   
   /**
    * Holds the most recent failure message; it is reset only by the next status query.
    */
   public String getError() {
      return fError;
   }


	public String getWmiCollectorServiceName() {
		return fServiceNameExpectedValue;
	}

	public LocalCommandRunner getRunner() {
		return fRunner;
	}

	/**
	 * Takes effect for all later commands, since they read `fRunner` at each call.
	 */
	public void setRunner(LocalCommandRunner fRunner) {
		this.fRunner = fRunner;
	}
}
