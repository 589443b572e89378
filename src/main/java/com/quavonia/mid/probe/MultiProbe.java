/*
 * Runs several probes described in one payload, one after another, and gathers their results into
 * a single payload. setParameters folds the shared probes/parameters entries into fParameters.
 * getProbesToRun turns each probe element into an ECCMessage and sorts the messages by order. Each
 * message's parameters combine the shared ones, the probe's own and, unless caching is disabled,
 * cached ones. probe runs each message through a SubProbeTask and copies its payload under a
 * result element. A sub-probe failure goes to handleError, and the remaining sub-probes still run.
 */
package com.quavonia.mid.probe;

import com.glide.util.XMLParameters;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.quavonia.mid.message_executors.SubProbeTask;
import com.quavonia.mid.probe.caching.ProbeParametersCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiProbe extends AProbe {
   public MultiProbe(Map<String, String> parameters) {
      super(parameters);
   }

   public void probe() {
      this.setHaveResult(true);
      // Must run before getProbesToRun, which copies priority from fParameters.
      this.setParameters();
      Document payload = this.fPayload.getDocument();
      Element results = payload.getDocumentElement();
      List probes = this.getProbesToRun();
      int i = 0;

      while(i < probes.size()) {
         Map probe = (Map)probes.get(i);
         ECCMessage msg = (ECCMessage)probe.get("msg");
         Integer order = (Integer)probe.get("order");
         String probe_id = (String)probe.get("id");
         SubProbeTask subProbe = new SubProbeTask(this.fMonitor, msg);

         try {
            // call() is invoked directly, so sub-probes run one at a time on this thread, in
            // sorted order.
            Document subPayload = subProbe.call().getPayload().getDocument();
            Element result = XMLUtil.newElement(results, "result");
            result.setAttribute("topic", msg.getTopic());
            result.setAttribute("name", msg.getName());
            result.setAttribute("order", order.toString());
            result.setAttribute("id", probe_id);
            // importNode deep-copies the sub-probe's root into this document, because a node owned
            // by another document cannot be appended directly.
            Node sub = payload.importNode(subPayload.getDocumentElement(), true);
            result.appendChild(sub);
         } catch (Exception e) {
            this.handleError(e);
         }

         ++i;
      }

   }

   private List getProbesToRun() {
      List result = new ArrayList();
      Element root = this.fPayloadDoc.getDocumentElement();
      List kids = XMLUtil.getChildrenByTagName(root, "probe");
      Iterator it = kids.iterator();

      while(it.hasNext()) {
         Element probe = (Element)it.next();
         // order must be a numeric attribute. A missing or non-numeric value throws
         // NumberFormatException, which nothing in probe catches, so the whole multiprobe stops.
         Integer order = new Integer(probe.getAttribute("order"));
         String probe_id = probe.getAttribute("id");
         Document subPayload = XMLUtil.newDocument("parameters");
         // Shared parameters go into every sub-probe's document first, and the probe's own
         // parameters are appended after them.
         NodeList params = XMLUtil.selectNodes(this.fPayloadDoc.getDocumentElement(), "//probes/parameters/parameter");

         for(int i = 0; i < params.getLength(); ++i) {
            Element param = (Element)params.item(i);
            Node impKid = subPayload.importNode(param, true);
            subPayload.getDocumentElement().appendChild(impKid);
         }

         Element parameters = XMLUtil.getChildByTagName(probe, "parameters");
         List parametersKids = XMLUtil.getChildrenByTagName(parameters, "parameter");
         Iterator parametersIt = parametersKids.iterator();

         while(parametersIt.hasNext()) {
            Element parameter = (Element)parametersIt.next();
            Node impKid = subPayload.importNode(parameter, true);
            subPayload.getDocumentElement().appendChild(impKid);
         }

         XMLParameters subProbe = new XMLParameters(subPayload);
         // Each sub-probe takes the priority of the enclosing probe.
         subProbe.put("priority", this.fParameters.get("priority"));
         String disableProbeCache = subProbe.get("disable_mid_probe_cache");
         // Any value other than absent or the literal false disables the cache. Otherwise the
         // parameters are combined with those cached under the probe's id.
         if (disableProbeCache != null && !disableProbeCache.equals("false")) {
            subPayload = subProbe.getDocument();
         } else {
            XMLParameters cached = ProbeParametersCacheManager.getProbeParametersBySysId(probe_id);
            XMLParameters combined = subProbe.combine(cached);
            subPayload = combined.getDocument();
         }

         ECCMessage msg = new ECCMessage();
         msg.setTopic(probe.getAttribute("topic"));
         msg.setName(probe.getAttribute("name"));
         msg.setSource(this.fSource);
         msg.setPayload(subPayload);
         msg.setAgent(this.getAgentName());
         Map probeMap = new HashMap();
         probeMap.put("order", order);
         probeMap.put("msg", msg);
         probeMap.put("id", probe_id);
         result.add(probeMap);
      }

      // Collections.sort is stable, so probes with equal order keep their document order.
      Collections.sort(result, new MultiProbe.ProbeMapComparator());
      return result;
   }

   private void setParameters() {
      // fParameters now refers to the same map as fOrigParameters, so removing payload and adding
      // the shared parameters changes both.
      this.fParameters = this.fOrigParameters;
      this.fParameters.remove("payload");
      NodeList params = XMLUtil.selectNodes(this.fPayloadDoc.getDocumentElement(), "//probes/parameters/parameter");

      for(int i = 0; i < params.getLength(); ++i) {
         Element param = (Element)params.item(i);
         String name = param.getAttribute("name");
         String value = param.getAttribute("value");
         this.fParameters.put(name, value);
      }

   }

   /**
    * Orders probe maps by their order value ascending; non-maps or null orders compare as equal.
    */
   class ProbeMapComparator implements Comparator {
      public int compare(Object arg0, Object arg1) {
         if (arg0 instanceof Map && arg1 instanceof Map) {
            Integer int0 = this.getOrder(arg0);
            Integer int1 = this.getOrder(arg1);
            return int0 != null && int1 != null ? int0.compareTo(int1) : 0;
         } else {
            return 0;
         }
      }

      private Integer getOrder(Object probeMap) {
         return (Integer)((Map)probeMap).get("order");
      }
   }
}
