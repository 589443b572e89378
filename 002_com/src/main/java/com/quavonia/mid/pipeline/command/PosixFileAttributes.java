/*
 * SKELETON
 */
package com.quavonia.mid.pipeline.command;

public class PosixFileAttributes {
}
