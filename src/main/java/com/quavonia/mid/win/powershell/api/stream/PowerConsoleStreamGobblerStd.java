/*
 * Reads the console's standard output and turns marker lines into command state changes. A
 * completion marker moves a RUNNING command to COMPLETE and pings the handler, a failure marker
 * sets FAILURE, and other lines are appended as output. When the stream ends or reading fails, a
 * command that is not COMPLETE becomes TERMINATED, the handler is pinged and the reader is closed.
 */
package com.quavonia.mid.win.powershell.api.stream;

import com.quavonia.mid.win.powershell.api.PowerConsole;
import com.quavonia.mid.win.powershell.api.commands.PowerConsoleCommandState;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class PowerConsoleStreamGobblerStd extends APowerConsoleStreamGobbler {

  protected static String STREAM_TYPE = "std";
  
  private static Logger flogger = LoggerFactory.getLogger(PowerConsoleStreamGobblerStd.class);  
    
  public PowerConsoleStreamGobblerStd(InputStream stream, PowerConsole.PowerConsoleHandler handler) {
    super(stream, handler);
  }

  public void run() {
    setThreadName(STREAM_TYPE);
    try {
      String line;
      while (null != (line = fConsoleReader.readLine())) {
        flogger.debug("STDOUT: " + line.trim());
        // Markers are matched by substring and are never appended to output; a completion marker
        // seen outside RUNNING leaves the state unchanged but still pings.
        if (line.contains("MI8D_COMMAND_COMPLETE")) {
          if (fHandler.getCommandState() == PowerConsoleCommandState.State.RUNNING) {
           fHandler.setCommandState(PowerConsoleCommandState.State.COMPLETE);           
          } 
          fHandler.ping();                    
        } else if (line.contains("MI8D_COMMAND_FAILURE")) {
          fHandler.setCommandState(PowerConsoleCommandState.State.FAILURE);          
        } else {
          fHandler.appendStdOut(line);
        }
      }
      
      // The stream ended; a command that did not complete is marked as terminated.
      
      if (fHandler.getCommandState() != PowerConsoleCommandState.State.COMPLETE) {
        // A FAILURE state is overwritten too, since only COMPLETE is kept at end of stream.
        fHandler.setCommandState(PowerConsoleCommandState.State.TERMINATED);
      }
      fHandler.ping();      
      
      close();
      
    } catch (IOException e) {     
        flogger.error("stdout: unable to continue reading PowerConsole stream reader", e);
        if (fHandler.getCommandState() != PowerConsoleCommandState.State.COMPLETE) {
          fHandler.setCommandState(PowerConsoleCommandState.State.TERMINATED);
        }
        fHandler.ping();
        close();
    }
  }
  
}
