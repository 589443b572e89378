/*
 * Base for runnables that each drain one console stream as UTF-8 lines into a shared PowerConsole
 * handler. Subclasses implement run, call setThreadName first and use close to release the reader.
 */
package com.quavonia.mid.win.powershell.api.stream;

import com.quavonia.mid.win.powershell.api.PowerConsole;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class APowerConsoleStreamGobbler implements Runnable {

  protected PowerConsole.PowerConsoleHandler fHandler;
  protected BufferedReader fConsoleReader;
  
  private static final String CHARSET = "UTF-8";
  private static final Logger fLogger = LoggerFactory.getLogger(APowerConsoleStreamGobbler.class);
    
  public APowerConsoleStreamGobbler(InputStream stream, PowerConsole.PowerConsoleHandler handler) {
    try {
      // UTF-8 is a charset every Java platform must support, so the empty catch is not expected to
      // run.
      fConsoleReader = new BufferedReader(new InputStreamReader(stream, CHARSET));
    } catch (UnsupportedEncodingException e) {};
    fHandler = handler;
  }

  public abstract void run();
  
  public void close() {
    try {
      fConsoleReader.close();
    } catch (IOException e) {
      fLogger.warn("stderr: unable to close PowerConsole stream reader", e);
    }    
  }  
  
  public void setThreadName(String streamType) {
    // Thread.currentThread renames the thread executing run, not the one that built the gobbler;
    // for example, "err" gives the handler's name data followed by ">err".
    Thread.currentThread().setName(fHandler.getNameData() + ">" + streamType);    
  }
  
}
