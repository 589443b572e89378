/*
 * Identifies a pooled vCenter/ESX web-service connection from probe or command parameters: the
 * SDK URL (parameter url, else https://<source or target>[:port]/sdk). makeUnique keeps the key
 * from matching any other, for one-off connections such as credential tests.
 */
package com.quavonia.mid.probe.vmware;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class VMWareConnectionFactoryKey {

	private final String fTarget;
	private final String fUrl;
	private String fUnique = "";

	public VMWareConnectionFactoryKey(Map<String, String> params) {
		String target = params.get("source");
		if (target == null || target.trim().isEmpty())
			target = params.get("target");
		fTarget = target == null ? null : target.trim();
		String url = params.get("url");
		if (url == null || url.trim().isEmpty()) {
			String port = params.get("port");
			String host = fTarget != null && fTarget.indexOf(':') >= 0 && !fTarget.startsWith("[") ? "[" + fTarget + "]" : fTarget;
			url = "https://" + host + (port == null || port.trim().isEmpty() ? "" : ":" + port.trim()) + "/sdk";
		}
		fUrl = url.trim();
	}

	public String getTarget() {
		return fTarget;
	}

	public String getUrl() {
		return fUrl;
	}

	public void makeUnique() {
		fUnique = UUID.randomUUID().toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VMWareConnectionFactoryKey))
			return false;
		VMWareConnectionFactoryKey k = (VMWareConnectionFactoryKey) o;
		return fUrl.equals(k.fUrl) && fUnique.equals(k.fUnique);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fUrl, fUnique);
	}

	@Override
	public String toString() {
		return fUrl;
	}
}
