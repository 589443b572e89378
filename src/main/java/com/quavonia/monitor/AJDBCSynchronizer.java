/*
 * A JDBC monitor base that queries rows through the monitor's connection, maps their columns into
 * XML text elements under fRoot using loaded import maps, and sends XML documents as ECC messages.
 * preRun reads the default class, row limit and simulate flag, and records whether a connection
 * exists. postRun acts only when connected: it reports the processed count if positive, sends
 * results and closes the connection, and then runs the superclass cleanup.
 */
package com.quavonia.monitor;

import com.glide.util.Guid;
import com.glide.util.StringUtil;
import com.glide.util.XMLUtil;
import com.glideapp.ecc.ECCMessage;
import com.glideapp.ecc.IECC;
import com.quavonia.mid.events.SendMessageEvent;
import com.quavonia.mid.services.Events;
import com.quavonia.monitor.jdbc.JDBCRowSet;
import com.quavonia.monitor.map.RemoteImportMap;
import com.quavonia.monitor.map.RemoteImportMapField;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract JDBC synchronizer. Subclass to create a synchronizer.
 */
public abstract class AJDBCSynchronizer extends JDBCMonitor implements IECC {

  private static final String COMPUTERS_PROCESSED	= "computers_processed";
  private static final String SIMULATE			= "simulate";
  private static final String MAX_ROWS			= "max_rows";
  
  /**
   * WMI_ID doubles as the table prefix that getLongName(String) strips.
   */
  public final String DEFCLASS = "cmdb_ci_computer";
  public final String WMI_ID = "Synchronizer";
  public final String INTERNAL_NAME = "wmi";
  protected SimpleDateFormat fSQLFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  protected long fDiskAdjustment = 1024;
  protected long fRamAdjustment = 1024*1024;

  private static final Logger fLogger = LoggerFactory.getLogger(AJDBCSynchronizer.class);
  
  public String fDefaultClass;
  // Total number of rows processed
  protected int fProcessed;
  // Maximum number of rows to process
  protected int fMaxRows;
  // Whether to run in simulation mode
  protected boolean fSimulate;
  /**
   * Set only in preRun when getConnection is non-null; when false, postRun skips sending results
   * and disconnecting.
   */
  protected boolean fConnected;
  
  public AJDBCSynchronizer(String sysid, Hashtable props, int intervalSeconds) {
	  super(sysid, props, intervalSeconds);
  }

  /**
   * loadMaps replaces fMaps wholesale. fRoot must be set before processChildTable, which appends
   * to it and to its owner document.
   */
  public HashMap fMaps = new HashMap();
  public Element fRoot;

  @Override
  public void preRun() {
    super.preRun();
    fDefaultClass = getParameter("default_class", DEFCLASS);
    fMaxRows = getParameterInt(MAX_ROWS);
    fSimulate = getParameterBoolean(SIMULATE);
    if (getConnection() != null) {
      fConnected = true;
    }
  }
    
  @Override
  public void postRun() {
    if (isConnected()) { 
      if (fProcessed > 0) {
        fLogger.info("Computers processed: " + fProcessed);
        addResult(COMPUTERS_PROCESSED, fProcessed);
      }
      sendResults();
      disconnect();            
    }
    super.postRun();	
  }

  /**
   * Maps each variable-map entry, then each field-map entry, from field name to the row's value in
   * its element-name column. A name present in both maps keeps the field-map value because it is
   * put last.
   */
  public HashMap createRealMap(JDBCRowSet rs, RemoteImportMap m) {
    HashMap hmap = new HashMap();
    ArrayList varMap = m.getVarMap();
    ArrayList fieldMap = m.getFieldMap();
    for (int i = 0; i < varMap.size(); i++) {
      RemoteImportMapField fm = (RemoteImportMapField)varMap.get(i);
      String nodeName = fm.getFieldName();
      String columnName = fm.getElementName();
      String s = rs.getValue(columnName);
      hmap.put(nodeName, s);
    }
    for (int i = 0; i < fieldMap.size(); i++) {
      RemoteImportMapField fm = (RemoteImportMapField)fieldMap.get(i);
      String nodeName = fm.getFieldName();
      String columnName = fm.getElementName();
      String s = rs.getValue(columnName);   
      hmap.put(nodeName, s);
    }
    return hmap;
  }

  /**
   * Appends each row whose primaryKey column equals primaryValue. With a coalesce name, every row
   * gets its own child element under fRoot; without one, values go straight into fRoot and only
   * the first row is used. Field-map keys go into a direct_map child of the parent instead.
   */
  public void processChildTable(RemoteImportMap m, String primaryKey, String primaryValue) {
    Element parent = fRoot;
    String tableName = m.getName();
    String childNode = m.getCoalesce();
    JDBCRowSet rs = new JDBCRowSet(getConnection());
    // Escape quotes so the value stays inside the SQL string literal
    String safeValue = primaryValue == null ? null : primaryValue.replace("'", "''");
    // For example, key id and value O'Neil on table "Synchronizer.cmp" give SELECT * FROM cmp
    // WHERE id = 'O''Neil'.
    String selectQuery = "SELECT * FROM " + getLongName(tableName) + " WHERE " + primaryKey + " = '" + safeValue + "'";
    rs.query(selectQuery); 
    while (rs.next()) {
      HashMap realMap = createRealMap(rs, m);
      if (!StringUtil.nil(childNode)) {
         parent = fRoot.getOwnerDocument().createElement(childNode);
         fRoot.appendChild(parent);
      }
      Iterator it = realMap.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        Element p = parent;
        if (m.containFieldMap(key)) {
          p = getDirectElement(parent);
         }
         appendValue(p, key, (String) realMap.get(key));
       }
       if (StringUtil.nil(childNode)) {
         break;
       }
     }
     rs.close();
  }

  /**
   * Reuses the direct_map element found by tag name or creates and appends one, so all field-map
   * keys of a parent share a single element.
   */
  public Element getDirectElement(Element parent) {
    Element e = XMLUtil.getElementByTagName(parent, "direct_map");
    if (e == null) {
      e = parent.getOwnerDocument().createElement("direct_map");
      parent.appendChild(e);
    }
    return e;
  }

  /**
   * Serializes the document without an XML declaration and fires it with agent "wmi", the database
   * name as source, an empty topic and a fresh GUID as response-to.
   */
  public void insertQueue(Document d) {
    String[] keys = { "omit-xml-declaration"};
    String[] values = { "yes"};
    String payload = XMLUtil.toString(d, keys, values);
    ECCMessage msg = new ECCMessage();
    msg.setAgent(INTERNAL_NAME);
    msg.setName(getInternalName());
    msg.setPayload(payload);
    msg.setSource(fDatabaseName);
    msg.setTopic("");
    msg.setResponseTo(Guid.generate(new Object()));

    Events.fire(new SendMessageEvent(msg));
  }

  public void appendValue(Element parent, String name, String value) {
    Document d = parent.getOwnerDocument();
    Element e = XMLUtil.createTextElement(d, name, value);
    parent.appendChild(e);  
  }

  public void loadMaps(String mapName) {
    RemoteImportMap rim = new RemoteImportMap();
    fMaps = rim.loadMap(mapName);
  }

  private void disconnect() {
    try {
      getConnection().close();
    } catch (SQLException e) {
      fLogger.error(e);
    }
  }

  public boolean isConnected() {
    return fConnected;
  }
  
  public String getInternalName() {
    return INTERNAL_NAME;
  }

  public String getSynchronizerId() {
    return WMI_ID;
  }
  
  /**
   * For example, ("Synchronizer.cmdb", "Synchronizer") gives "cmdb", while "cmdb" is returned
   * unchanged.
   */
  public String getLongName(String tableName, String prefix) {
    if (tableName.startsWith(prefix + ".")) {
      return tableName.substring(prefix.length() + 1);
    }  else {
      return tableName;
    }
  }
  
  public String getLongName(String tableName) {
    return getLongName(tableName, getSynchronizerId());
  }

}
