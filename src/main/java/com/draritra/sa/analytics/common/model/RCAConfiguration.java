/*
 * RCA settings sent by the instance: how many analytics probes of each kind may run at once.
 */
package com.draritra.sa.analytics.common.model;

public class RCAConfiguration {
    private int fMaxLearnerProbes;
    private int fMaxQueryProbes;
    private int fMaxPurgeProbes;
    private int fMaxConfigProbes;

    public int getMaxLearnerProbes() { return fMaxLearnerProbes; }
    public void setMaxLearnerProbes(int value) { fMaxLearnerProbes = value; }
    public int getMaxQueryProbes() { return fMaxQueryProbes; }
    public void setMaxQueryProbes(int value) { fMaxQueryProbes = value; }
    public int getMaxPurgeProbes() { return fMaxPurgeProbes; }
    public void setMaxPurgeProbes(int value) { fMaxPurgeProbes = value; }
    public int getMaxConfigProbes() { return fMaxConfigProbes; }
    public void setMaxConfigProbes(int value) { fMaxConfigProbes = value; }
}
