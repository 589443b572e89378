/*
 * SKELETON
 */
package com.quavonia.mid.pipeline.streaming;

public class AttachmentSourceImpl {
}
