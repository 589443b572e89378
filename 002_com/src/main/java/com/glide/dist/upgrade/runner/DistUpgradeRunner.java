/*
 * STUB
 */
package com.glide.dist.upgrade.runner;

public class DistUpgradeRunner  {
}
