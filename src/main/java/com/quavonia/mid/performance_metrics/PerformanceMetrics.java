/*
 * Running performance figures of this MID Server, fed by metric events: counters (how often
 * something happened) and samples (count, total, min, max, last of a measured value). getReport
 * renders them as XML for the status message; each report starts a new period.
 */
package com.quavonia.mid.performance_metrics;

import com.glide.util.XMLUtil;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PerformanceMetrics {

	private Map<String, Long> fCounters = new TreeMap<String, Long>();
	private Map<String, long[]> fSamples = new TreeMap<String, long[]>(); // count, total, min, max, last
	private long fPeriodStart = System.currentTimeMillis();

	public void count(String name, long n) {
		Long old = fCounters.get(name);
		fCounters.put(name, (old == null ? 0 : old) + n);
	}

	public void sample(String name, long value) {
		long[] s = fSamples.get(name);
		if (s == null) {
			s = new long[] { 0, 0, value, value, value };
			fSamples.put(name, s);
		}
		s[0]++;
		s[1] += value;
		s[2] = Math.min(s[2], value);
		s[3] = Math.max(s[3], value);
		s[4] = value;
	}

	public Document getReport() {
		Document doc = XMLUtil.newDocument("performance_metrics");
		Element root = doc.getDocumentElement();
		long now = System.currentTimeMillis();
		root.setAttribute("period_seconds", String.valueOf((now - fPeriodStart) / 1000));
		for (Map.Entry<String, Long> e : fCounters.entrySet()) {
			Element el = doc.createElement("counter");
			el.setAttribute("name", e.getKey());
			el.setAttribute("value", String.valueOf(e.getValue()));
			root.appendChild(el);
		}
		for (Map.Entry<String, long[]> e : fSamples.entrySet()) {
			long[] s = e.getValue();
			Element el = doc.createElement("scalar");
			el.setAttribute("name", e.getKey());
			el.setAttribute("count", String.valueOf(s[0]));
			el.setAttribute("total", String.valueOf(s[1]));
			el.setAttribute("min", String.valueOf(s[2]));
			el.setAttribute("max", String.valueOf(s[3]));
			el.setAttribute("avg", String.valueOf(s[1] / s[0]));
			el.setAttribute("last", String.valueOf(s[4]));
			root.appendChild(el);
		}
		fCounters.clear();
		fSamples.clear();
		fPeriodStart = now;
		return doc;
	}
}
