/*
 * A pipeline component that transforms a command's output.
 */
package com.draritra.core_automation_common.pipeline;

public interface ITransformer extends IComponent {
}
