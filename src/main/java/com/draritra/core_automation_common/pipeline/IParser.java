/*
 * A pipeline component that parses a command's output.
 */
package com.draritra.core_automation_common.pipeline;

public interface IParser extends IComponent {
}
