/*
 * The party on the instance that is told when a plan changes stage, identified by its id.
 */
package com.draritra.process_flow.engine.stages;

public interface IProcessStageListener {
    String getListenerId();
}
