/*
 * Reports MID process health as a result element of thread count, memory figures and probe queue
 * sizes. It first fires a processing-queue event and a handler-queue event through Events. It then
 * reads, from those same event objects, the queued and processing counts for the STANDARD,
 * EXPEDITED and INTERACTIVE priorities. The values are therefore whatever the fire calls left in
 * them. The file-probe template step is overridden to do nothing, so probe() alone produces the
 * output.
 */
package com.quavonia.mid.probe;

import com.glide.util.SystemUtil;
import com.glideapp.ecc.ECCPriority;
import com.quavonia.mid.events.RequestHandlerQueueSizeEvent;
import com.quavonia.mid.events.RequestProcessingQueueSizeEvent;
import com.quavonia.mid.services.Events;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Map;

public class HeartbeatProbe extends AProbe {
	
	private static final Logger fLogger = LoggerFactory.getLogger(HeartbeatProbe.class);
	
	/**
	 * Public element names of the heartbeat result, one per reported value, so code elsewhere can
	 * read the result by the same keys.
	 */
	public static final String ELEMENT_THREADS = "threads";
	public static final String ELEMENT_MEMORY_MAX = "memory.max";
	public static final String ELEMENT_MEMORY_ALLOCATED = "memory.allocated";
	public static final String ELEMENT_MEMORY_USED = "memory.used";
	public static final String ELEMENT_PROBES_STANDARD_QUEUED = "probes.standard.queued";
	public static final String ELEMENT_PROBES_STANDARD_PROCESSING = "probes.standard.processing";
	public static final String ELEMENT_PROBES_EXPEDITED_QUEUED = "probes.expedited.queued";
	public static final String ELEMENT_PROBES_EXPEDITED_PROCESSING = "probes.expedited.processing";
	public static final String ELEMENT_PROBES_INTERACTIVE_QUEUED = "probes.interactive.queued";
	public static final String ELEMENT_PROBES_INTERACTIVE_PROCESSING = "probes.interactive.processing";
	
	public HeartbeatProbe(Map<String, String> parameters) {
		super(parameters);
	}
	
	@Override
	protected void runFileProbeTemplate() {}

	@Override
	public void probe() {
		fLogger.info("Probing heartbeatprobe");
		RequestProcessingQueueSizeEvent reqProcSize = new RequestProcessingQueueSizeEvent();
		RequestHandlerQueueSizeEvent reqHdlrSize = new RequestHandlerQueueSizeEvent();
		// Both events must be fired before the createElement calls below, because the queue sizes
		// are read back from these objects.
		Events.fire(reqProcSize);
		Events.fire(reqHdlrSize);
		fLogger.info("Finished firing the heartbeatprobe");
		
		// The result element is opened only after the events fire. Every element created below
		// belongs to it until pop() closes it.
		setCurrent(newResult());
		
		createElement(ELEMENT_THREADS, Integer.toString(SystemUtil.getThreadCount()));
		
		// Memory figures are written with Float.toString as megabyte values from SystemUtil. Queue
		// counts below are plain integers.
		createElement(ELEMENT_MEMORY_MAX, Float.toString(SystemUtil.maxMemoryMB()));
		createElement(ELEMENT_MEMORY_ALLOCATED, Float.toString(SystemUtil.totalMemoryMB()));
		createElement(ELEMENT_MEMORY_USED, Float.toString(SystemUtil.usedMemoryMB()));
		createElement(ELEMENT_PROBES_STANDARD_QUEUED, Integer.toString(reqHdlrSize.getHandlerQueueSize(ECCPriority.STANDARD)));
		createElement(ELEMENT_PROBES_STANDARD_PROCESSING, Integer.toString(reqProcSize.getProcessingQueueSize(ECCPriority.STANDARD)));
		createElement(ELEMENT_PROBES_EXPEDITED_QUEUED, Integer.toString(reqHdlrSize.getHandlerQueueSize(ECCPriority.EXPEDITED)));
		createElement(ELEMENT_PROBES_EXPEDITED_PROCESSING, Integer.toString(reqProcSize.getProcessingQueueSize(ECCPriority.EXPEDITED)));
		createElement(ELEMENT_PROBES_INTERACTIVE_QUEUED, Integer.toString(reqHdlrSize.getHandlerQueueSize(ECCPriority.INTERACTIVE)));
		createElement(ELEMENT_PROBES_INTERACTIVE_PROCESSING, Integer.toString(reqProcSize.getProcessingQueueSize(ECCPriority.INTERACTIVE)));
		
		pop();
	}
}
