/*
 * SKELETON
 */
package com.quavonia.mid.pipeline.command;

public abstract class ASftpExecutor {
}
