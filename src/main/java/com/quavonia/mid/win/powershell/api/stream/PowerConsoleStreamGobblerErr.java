/*
 * Reads the console's error stream until end of stream. Each line is logged trimmed at debug level
 * and handed untrimmed to the handler's error output.
 */
package com.quavonia.mid.win.powershell.api.stream;

import com.quavonia.mid.win.powershell.api.PowerConsole;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class PowerConsoleStreamGobblerErr extends APowerConsoleStreamGobbler implements Runnable {

  protected static String STREAM_TYPE = "err";
  
  private static Logger fLogger = LoggerFactory.getLogger(PowerConsoleStreamGobblerErr.class);
  
  public PowerConsoleStreamGobblerErr(InputStream stream, PowerConsole.PowerConsoleHandler handler) {
    super(stream, handler);
  }

  public void run() {
    // Called inside run so that the reading thread, not the creator's, gets the "err" suffix.
    setThreadName(STREAM_TYPE);
    try {
      do {
        String line = fConsoleReader.readLine();
        if (line != null) {
          fLogger.debug("STDERR: " + line.trim());
          fHandler.appendErrOut(line);
        } else {
          // End of stream
          break;
        }
      } while (true);

    } catch (IOException e) {
    }        
  }
  
}
