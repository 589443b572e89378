/*
 * SKELETON
 */
package com.quavonia.mid.snc_ssh;

public class SudoProcessor {
}
