/*
 * Handles SystemCommand and HeartbeatProbe messages whose class extends AWorker in
 * MID_SERVER_PACKAGES. execute chooses where the worker runs from the message source. The sources
 * restart, restartService and delete_mid_keypair get a dedicated new thread, and so does
 * upgradeNow, but only after a failed upgrade. The stop_cluster_node and start_cluster_node
 * sources run synchronously on the calling thread, and every other source goes to the priority
 * thread pool.
 */
package com.quavonia.mid.message_executors;

import com.glide.util.ClassUtil;
import com.glideapp.ecc.ECCAgentOperationalState;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.MIDServer;
import com.quavonia.mid.queue_worker.AWorker;
import com.quavonia.monitor.PriorityThreadPoolProvider;
import com.draritra.commons.eccprobe.IECCQueueMonitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SystemCommandExecutor extends AMessageExecutor {

  /**
   * The topic is checked against this set before the reflective class lookup, so other topics are
   * rejected without loading any class.
   */
  private static final Set fSystemCommandProbes = new HashSet( Arrays.asList( new String[] {
      "SystemCommand", "HeartbeatProbe"
  } ) );

  private PriorityThreadPoolProvider fThreadpools;

  public SystemCommandExecutor(IECCQueueMonitor monitor, PriorityThreadPoolProvider threadpools) {
    super(monitor);
    fThreadpools = threadpools;
  }

  public boolean canExecute(ECCMessage message) {
    String probe = message.getTopic();

    if (!fSystemCommandProbes.contains(probe))
      return false;

    ClassLoader cl = getClass().getClassLoader();
    // The class must extend AWorker, because execute casts the created worker to AWorker.
    return ClassUtil.getClass(cl, probe, AWorker.class, MID_SERVER_PACKAGES) != null;
  }

  public void execute(ECCMessage message) {
    AWorker worker = (AWorker) createWorker(message);
    worker.setMonitor(fMonitor);

    // Commands that stop the MID Server run on their own thread instead of the thread pool
    if (commandRestartsMid(message) || (isUpgradeNow(message) && MIDServer.get().getOperationalState() == ECCAgentOperationalState.UPGRADE_FAILED)) {
      // A plain thread keeps the command off the pooled threads.
      new Thread(worker).start();
    } else if ("stop_cluster_node".equals(message.getSource()) || "start_cluster_node".equals(message.getSource())) {
      // Running inline means execute returns only after the cluster node command has finished.
      worker.run();
    } else {
      // Everything not matched above runs on the pool chosen by the message priority.
      fThreadpools.getThreadPoolByPriority(message.getPriority()).execute(worker);
    }
  }

  private boolean commandRestartsMid(ECCMessage message) {
    if (message == null)
      return false;
    String source = message.getSource();
    // Each of these three sources is treated as a restart, so it takes the dedicated-thread path
    // in execute.
    if ("restart".equals(source))
      return true;
    if ("restartService".equals(source))
      return true;
    if ("delete_mid_keypair".equals(source))
        return true;
    return false;
  }
  
  private boolean isUpgradeNow(ECCMessage message) 
  {
      String source = message.getSource();
      return ("upgradeNow".equals(source)) ; 
  }
}
