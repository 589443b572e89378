/*
 * Constants of the command pipeline.
 */
package com.draritra.core_automation_common.pipeline;

public interface PipelineConstants {
	/** Package under which the pipeline component classes named in payloads are looked up. */
	String AUTOMATION_PIPELINE_PACKAGE = "com.quavonia.mid.pipeline";
}
