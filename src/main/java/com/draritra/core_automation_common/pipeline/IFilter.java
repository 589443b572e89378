/*
 * A pipeline component that filters a command's output.
 */
package com.draritra.core_automation_common.pipeline;

public interface IFilter extends IComponent {
}
