/*
 * Wraps an AECCProbe and forwards initProbe, preProcess, probe, postProcess and isValid to it,
 * while also holding a proxy host configuration for callers to read. setProbe must be called
 * before any forwarded method, since each one dereferences fEccProbe directly.
 */
package com.quavonia.mid.probe;

import com.glide.communications.ProxyHostConfig;
import com.draritra.commons.eccprobe.AECCProbe;
import com.draritra.commons.eccprobe.IECCProbeProxy;

import java.util.Map;

public class ECCProbeProxy extends AProbe implements IECCProbeProxy {

  private AECCProbe fEccProbe;
  /**
   * Only stored and returned here; none of the forwarded calls uses it.
   */
  private ProxyHostConfig fProxyHostConfig;

  public ECCProbeProxy(Map<String, String> parameters) {
    super(parameters);
  }

  public void setProbe(AECCProbe probe) {
    fEccProbe = probe;
  }

  public AECCProbe getProbe() {
    return fEccProbe;
  }

  public void setProxyHostConfig(ProxyHostConfig config) {
    fProxyHostConfig = config;
  }

  public ProxyHostConfig getProxyHostConfig() {
    return fProxyHostConfig;
  }

  public void initProbe() {
    fEccProbe.initProbe();
  }

  @Override
  public void probe() {
    fEccProbe.probe();
  }

  @Override
  public void preProcess() {
    fEccProbe.preProcess();
  }

  @Override
  public void postProcess() {
    fEccProbe.postProcess();
  }

  @Override
  public boolean isValid() {
    return fEccProbe.isValid();
  }
}
