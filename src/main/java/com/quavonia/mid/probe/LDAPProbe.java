/*
 * Exports the records of an LDAP target, found through a sys_data_source record, to the ECC queue
 * in batches. initTry reads the row limits and resolves the target. probe then makes up to four
 * attempts at doWork. doWork checks that the target is active and reachable, then drains it
 * through fTarget.next() into XML payloads of at most ldapprobe_result_set_rows rows each. It ends
 * with one completion message carrying the total row count. Each batch replaces the inherited
 * payload and current element before filling them.
 */
package com.quavonia.mid.probe;

import com.glide.sys.ldap.LDAPTarget;
import com.glide.util.Counter;
import com.glide.util.IGlideRecord;
import com.glide.util.ILDAPConstants;
import com.glide.util.StopWatch;
import com.glide.util.StringUtil;
import com.glide.util.XMLDocument;
import com.quavonia.mid.events.GenericScalarMetricEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.mid.services.Instances;
import com.draritra.commons.jdbc.IDataSource;
import com.draritra.commons.jdbc.IJDBC;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

import org.w3c.dom.Element;

public class LDAPProbe extends AbstractImportExportProbe implements ILDAPConstants, IDataSource, IJDBC {
   private static final Logger fLogger = LoggerFactory.getLogger(LDAPProbe.class);
   private static final String METRIC_LDAP_PROBE_EXECUTION_TIME = "ldapprobe.execution.time";
   private static final String LDAPPROBE_RESULT_SET_ROWS = "ldapprobe_result_set_rows";
   private int fMaxRows;
   private boolean fCountRows;
   private String fLastRunDateTime;
   /**
    * Agent name given to every batch message queued by createECCQueueRowElement.
    */
   private static String fAgent = "LDAPProbeResult";
   private String fTargetID;
   private LDAPTarget fTarget;
   /**
    * Rows per batch message; zero or less lets a single batch take every remaining record.
    */
   private int fLDAPResultRows = 200;

   public LDAPProbe(Map<String, String> parameters) {
      super(parameters);
      this.fLDAPResultRows = this.getIntParameter("ldapprobe_result_set_rows", 200);
   }

   public void probe() {
      StopWatch sw = new StopWatch();
      if (!this.init()) {
         this.setError("Failed to init the LDAP connection. Check the configuration.");
      } else {
         int retry = 0;

         // The test runs before the increment, with retry at 0, 1, 2 and 3, so doWork gets four
         // attempts. Success breaks out; each failure is recorded with setError, and the next
         // attempt first waits one second.
         while (retry++ <= 3) {
            if (retry > 1) {
               sleepOneSecond();
            }

            try {
               this.doWork();
               break;
            } catch (Exception e) {
               this.setError(e);
            } finally {
               // Fires on every attempt using the timer started before the loop, so each value is
               // the time elapsed since probe began, not the time of that attempt.
               Events.fire(new GenericScalarMetricEvent("ldapprobe.execution.time", sw.getTime()));
            }
         }

      }
   }

   private void doWork() throws Exception {
      StopWatch sw = new StopWatch();
      if (!this.fTarget.active()) {
         throw new Exception("LDAP Target " + this.fTarget.getRDN() + " is not active for Server " + this.fTarget.getConfig().getName());
      } else {
         this.verifyConnectivity();
         int i = this.createECCQueueRowElement(0);

         int total;
         // Keeps asking for batches while the last one returned rows, the total is below
         // maximum_rows (zero or less means no cap) and count_rows is off. With 450 records and
         // batches of 200, the calls return 200, 200, 50 and then 0, leaving total at 450.
         for(total = i; i > 0 && (this.fMaxRows <= 0 || total <= this.fMaxRows - 1) && !this.fCountRows; total += i) {
            i = this.createECCQueueRowElement(total);
         }

         // Sent once after all batches, so the completion carries the final count.
         this.respondECCQCompleted(total);
         Events.fire(new GenericScalarMetricEvent("ldapprobe.execution.time.QUERY", sw.getTime()));
      }
   }

   private void verifyConnectivity() throws Exception {
      Hashtable env = this.fTarget.getConfig().getLDAP().setup();
      if (env == null) {
         throw new Exception("LDAP conn test env not set");
      } else {
         try {
            // Opening and closing a context only checks that the server accepts the settings. A
            // NamingException is logged and rethrown, which makes probe retry.
            InitialLdapContext context = new InitialLdapContext(env, null);
            context.close();
         } catch (NamingException ex) {
            fLogger.error(ex);
            throw ex;
         }
      }
   }

   private int createECCQueueRowElement(int total) {
      // Each batch starts a fresh document, so rows already queued are not sent again.
      this.fPayload = new XMLDocument("results");
      Element r = this.newResult();
      this.setCurrent(r);
      Hashtable record = null;
      int i = 0;

      while((record = this.fTarget.next()) != null) {
         if (this.fMaxRows > 0 && i + total > this.fMaxRows - 1) {
            break;
         }
         this.createECCQueueRowElement(record, total + i);

         ++i;
         // With the default of 200, i reaches 200 after the 200th record and the batch closes.
         // When count_rows is set, the batch ends after a single record.
         if (this.fLDAPResultRows > 0 && i > this.fLDAPResultRows - 1 || this.fCountRows) {
            break;
         }
      }

      this.pop();
      if (i > 0) {
         // Empty batches queue nothing. The name parameter is the running count total + i, e.g.
         // 400 after the second full batch of 200.
         this.queue(fAgent, this.getParameter("topic"), String.valueOf(total + i), this.getParameter("source"), this.getParameter("sys_id"), Counter.next("ecc:sequence"));
      }

      return i;
   }

   private void createECCQueueRowElement(Hashtable record, int i) {
      Element row = this.createElement("row");
      this.setCurrent(row);
      // The id is the row's index across all batches, not within this batch.
      this.setAttribute("id", i + "");
      Iterator keys = record.keySet().iterator();

      while(keys.hasNext()) {
         String key = (String)keys.next();
         // Each LDAP attribute becomes a child element named after the attribute. Keys and values
         // are cast to String, so any other type throws ClassCastException.
         Element el = this.createElement(key, (String)record.get(key));
         el.setAttribute("type", "String");
      }

      this.pop();
   }

   private void respondECCQCompleted(int i) {
      this.fPayload = new XMLDocument("results");
      Element r = this.newResult();
      this.setCurrent(r);
      this.setAttribute("complete", "true");
      this.setAttribute("total_rows", String.valueOf(i));
      // The completion message reuses the original topic with Completed appended, and uses the
      // total row count as its name.
      this.setParameter("topic", this.getParameter("topic") + "Completed");
      this.setParameter("name", String.valueOf(i));
      if (!StringUtil.nil(this.fLastRunDateTime)) {
         this.setParameter("last_run_datetime", this.fLastRunDateTime);
      }

      this.setPayload(this.fPayload);
      this.fSequence = Counter.next("ecc:sequence");
   }

   protected boolean initTry() {
      this.fMaxRows = this.getIntParameter("maximum_rows");
      this.fCountRows = this.getBooleanParameter("count_rows");
      String dataSource = this.getParameter("source");
      // With no source, no target can be resolved, so the method reports failure without retries.
      if (StringUtil.nil(dataSource)) {
         this.tryCount = 5;
         return false;
      }
      return this.setTargetFromDataSource(dataSource);
   }

   private boolean setTargetFromDataSource(String dataSource) {
      IGlideRecord dsgr = Instances.get().newGlideRecord("sys_data_source");
      dsgr.addQuery("sys_id", dataSource);
      dsgr.query();
      if (!dsgr.next()) {
         fLogger.debug("Data source not found" + dataSource);
         return false;
      } else {
         // The data source row only supplies the identifier of the LDAP target, which
         // LDAPTarget.get resolves.
         this.fTargetID = dsgr.getValue("ldap_target");
         this.fTarget = LDAPTarget.get(this.fTargetID);
         fLogger.debug("LDAP target is ready");
         return true;
      }
   }
}
