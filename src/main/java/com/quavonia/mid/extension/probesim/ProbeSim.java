/*
 * Sends a configured payload string as a message a fixed number of times, pausing a set delay
 * between sends, on a worker thread that runs this object's run method. The delay, repeat count
 * and payload arrive as string parameters, are parsed and range-checked, then kept in atomic or
 * volatile fields that the worker reads on every pass. start builds fresh fields, applies the
 * parameters, raises the running flag and only then launches the worker. updateParameters and stop
 * interrupt the worker through fMyRunner so it wakes from a sleep and picks up new values or sees
 * the cleared flag.
 */
package com.quavonia.mid.extension.probesim;

import com.glide.util.StringUtil;
import com.google.common.collect.Maps;
import com.draritra.automation_common.mid.extension.api.AExtension;
import com.draritra.automation_common.mid.extension.api.ExtensionIdentity;
import com.draritra.automation_common.mid.extension.api.InvalidExtensionParameterException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ProbeSim extends AExtension implements Runnable {

  /**
   * Pause after each send in milliseconds, passed straight to Thread.sleep; 0 means sends follow
   * each other with no pause.
   */
  private AtomicInteger
    fDelay;

  /**
   * Sends still to do; the worker decrements it once per send and hibernates while it is 0.
   */
  private AtomicInteger
    fRepeat;

  /**
   * Set by the worker to its own thread so other threads can interrupt its sleep; null before the
   * worker starts and after it exits.
   */
  private volatile Thread
    fMyRunner = null;

  private volatile String
    fPayload;

  /**
   * Loop condition of the worker; stop clears it and the worker ends its loop the next time it
   * wakes.
   */
  private AtomicBoolean
      fRunning;

  private static final int
    SHUTDOWN_TIME = 1000;

  private static final String
    DELAY_KEY    = "delay",
    REPEAT_KEY   = "repeat",
    PAYLOAD_KEY  = "payload",
    AUTHOR = "Sample Author - Example Co.",
    DESCRIPTION = "ProbeSim Extension - Simulates probe data being sent to the Instance.",
    VERSION = "1.0.0.0";

  private static final Logger fLogger = LoggerFactory.getLogger(ProbeSim.class);

  // Name of the message topic
  public String getMessageTopic() {
    return "SSHCommand";
  }

  /**
   * Example: "15" gives 15; "abc" throws with the NumberFormatException as cause; a missing key
   * throws too. "-3" parses fine, so callers must check the sign.
   */
  private int getIntParameter(String parameterName, Map<String, String> parameters)
      throws InvalidExtensionParameterException
    {
          String
            param = parameters.get(parameterName);
        if (StringUtil.nil(param)) {
            throw new InvalidExtensionParameterException("The required parameter " + parameterName + " is not present.");
        }
        try {
            return Integer.parseInt(param);
        } catch (NumberFormatException ex) {
            throw new InvalidExtensionParameterException(parameterName + " must be in integer format", ex);
        }
    }


  public void start(Map<String, String> parameters)
    throws InvalidExtensionParameterException {
          // These fields are rebuilt on every start, and the default delay and repeat count are
          // overwritten by updateParameters before the worker begins.
          fRunning = new AtomicBoolean(false);
          fDelay = new AtomicInteger(Integer.MAX_VALUE);
          fRepeat = new AtomicInteger(0);
          if (parameters == null)
            throw new InvalidExtensionParameterException("The parameter map must not be null");

        // If running do nothing.
        if (fRunning.get())
            return;
        // Applied before the flag is raised and the worker launched, so invalid parameters throw
        // here and no thread is started.
        updateParameters(parameters);
        fRunning.set(true);
        execute(this);  // Starts the ProbeSim thread
    }

    public void stop() {
      System.out.println("Stopping probe sim");
      // The flag is cleared before the interrupt so that the woken worker re-checks it, finds
      // false and leaves its loop.
      fRunning.set(false);
      if (fMyRunner != null)
         fMyRunner.interrupt();
       super.stop();
    }

  /**
   * Checks the same three parameters as updateParameters; delay and repeat are parsed and
   * range-checked but not stored.
   */
  public void testParameters(Map<String, String> parameters)
    throws InvalidExtensionParameterException {

    if (parameters == null)
      throw new InvalidExtensionParameterException("The parameter map must not be null");

      //extension parameters can only be strings therefore we need to extract the parameters and convert to int as necessary

    final int delay = getIntParameter(DELAY_KEY, parameters);
    if (delay < 0)
      throw new InvalidExtensionParameterException("The value for the delay was less than 0.  Valid delays are >= 0");

    final int repeat = getIntParameter(REPEAT_KEY, parameters);
    if (repeat < 0)
      throw new InvalidExtensionParameterException("The value for the repeat count was less than 0.  Valid repeat counts are >= 0");


    fPayload = parameters.get(PAYLOAD_KEY);
    if (fPayload == null)
      throw new InvalidExtensionParameterException("The required payload parameter is not present");
  }

  public void updateParameters(Map<String, String> parameters)
   throws InvalidExtensionParameterException {

    if (parameters == null)
      throw new InvalidExtensionParameterException("The parameter map must not be null");

      //extension parameters can only be strings therefore we need to extract the parameters and convert to int as necessary

    int value = getIntParameter(DELAY_KEY, parameters);
    if (value < 0)
      throw new InvalidExtensionParameterException("The value for the delay was less than 0.  Valid delays are >= 0");
    // Each value is stored right after its own check, so with a valid delay and repeat "-1" the
    // new delay is kept and the repeat count is not.
    fDelay.set(value);

    value = getIntParameter(REPEAT_KEY, parameters);
    if (value < 0)
      throw new InvalidExtensionParameterException("The value for the repeat count was less than 0.  Valid repeat counts are >= 0");
    fRepeat.set(value);

    String
      payload = parameters.get(PAYLOAD_KEY);

    if (payload == null)
      throw new InvalidExtensionParameterException("The required payload parameter is not present");
    fPayload = payload;

    // Wakes a sleeping or hibernating worker so that the new repeat count and delay take effect at
    // once instead of after the old sleep ends.
    if (fMyRunner != null)
      fMyRunner.interrupt();
  }


  public ExtensionIdentity identify() {
    return new ExtensionIdentity(getSysId(), AUTHOR, DESCRIPTION, VERSION);

  }

  public Map<String, String> getCurrentParameters() {
    final Map<String, String>
      parameters = Maps.newHashMap();

    // Ints go back out as decimal strings, the same form that getIntParameter reads.
    parameters.put(DELAY_KEY,  fDelay.get()+"");
    parameters.put(REPEAT_KEY, fRepeat.get()+"");
    parameters.put(PAYLOAD_KEY, fPayload);

    return parameters;
  }

  public long getShutdownTime() {
    return SHUTDOWN_TIME;
  }

  public String getSysId() {
    return getContext().getContextSysId();
  }

  public void run() {
    String
      myThreadName = Thread.currentThread().getName();

    fLogger.info(myThreadName + ", delay: " + fDelay.get() + ", Repeat: " + fRepeat.get());

    System.out.println("Running: " + fRunning.get());

    // Recorded only once the worker runs, so an interrupt sent before this line has no thread to
    // reach.
    fMyRunner = Thread.currentThread();


    while (fRunning.get()) {
        try {
            // Example: repeat 3, delay 1000 prints 3, 2 and 1, sends three times a second apart,
            // then hibernates until updateParameters or stop interrupts it.
            if (fRepeat.get() > 0) {
              System.out.println("Remaining count: " + fRepeat.getAndDecrement());
              sendMessage(fPayload);
              Thread.sleep(fDelay.get());
            } else {
                System.out.println("Hibernating...");
                // Sleeping Integer.MAX_VALUE milliseconds lasts until an interrupt ends it.
                Thread.sleep(Integer.MAX_VALUE);
            }
        } catch (InterruptedException iex) {
            // Thread.sleep clears the interrupt flag when it throws, so the loop simply re-checks
            // fRunning and goes on with the current values.
            fLogger.info(myThreadName + " woken from hibernation");
        }

    }
    // Cleared so that a later stop or update does not interrupt a thread that has left this loop.
    fMyRunner = null;

    fLogger.info(myThreadName + " Stopped!");
  }
}
