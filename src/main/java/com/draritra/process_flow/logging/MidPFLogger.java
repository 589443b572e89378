/*
 * Forwards debug, info, warn and error text to a logger obtained for MidProcessAutomation, and
 * passes action and operation context and message retrieval on to an optional listener. Until a
 * listener is attached, or after clearListenerRef, the context setters and clearers do nothing,
 * getAction returns null and getMessages returns an empty string.
 */
package com.draritra.process_flow.logging;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.process_flow.engine.MidProcessAutomation;
import com.draritra.process_flow.engine.logging.IPFLogger;

public class MidPFLogger implements IPFLogger
{
  private final Logger fLogger = LoggerFactory.getLogger(MidProcessAutomation.class);
  private IPFLogListener fLogListener = null;

  public void debug(String message) {
    fLogger.debug(message);
  }

  @Override
  public void info(String message) {
    fLogger.info(message);
  }

  public void warn(String message) {
    fLogger.warn(message);
  }

  @Override
  public void error(String message) {
    fLogger.error(message);
  }

  public void setListenerRef(Object listenerRef)
  {
    // Any other object, including null, leaves the current listener in place rather than clearing
    // it; only clearListenerRef detaches it.
    if (listenerRef instanceof IPFLogListener) {
      fLogListener = (IPFLogListener)listenerRef;
    }
  }

  public void clearListenerRef()
  {
    fLogListener = null;
  }

  public void setAction(String actionName)
  {
    if (fLogListener == null) {
      return;
    }
    fLogListener.setAction(actionName);
  }

  public String getAction()
  {
    if (fLogListener == null) {
      return null;
    }
    return fLogListener.getAction();
  }

  public void clearAction()
  {
    if (fLogListener == null) {
      return;
    }
    fLogListener.clearAction();
  }

  public void setOperation(String opName)
  {
    if (fLogListener == null) {
      return;
    }
    fLogListener.setOperation(opName);
  }

  public void clearOperation()
  {
    if (fLogListener == null) {
      return;
    }
    fLogListener.clearOperation();
  }

  public String getMessages()
  {
    if (fLogListener == null) {
      return "";
    }
    // A listener failure is logged, and its message is returned in place of the collected
    // messages, so the exception does not reach the caller.
    try {
      return fLogListener.getMessages();
    }
    catch (Exception e) {
      fLogger.error(e.getMessage());
      return e.getMessage();
    }
  }

}
