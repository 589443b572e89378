/*
 * Wraps one JDBC connection and the settings used to open it. The constructor fixes the driver
 * class, looking it up from the URL prefix when none is given. setAuthentication and setProperties
 * fill a Properties object, and establishConnection loads the driver class and opens the
 * connection through DriverManager with those properties. Properties therefore have to be set
 * before connecting, because they are read only at that point. connect is the entry point that
 * does not throw: it records any failure as an error message with a stack trace. kill closes and
 * clears the connection.
 */
package com.quavonia.mid.connections.jdbc;

import com.glide.util.Encrypter;
import com.glide.util.IConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.connections.AConnection;
import com.draritra.automation_common.integration.exceptions.ConnectionException;
import com.draritra.automation_common.integration.exceptions.InvalidConnectionParameterException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class JDBCConnection extends AConnection implements IConstants
{
	private static final String CARRIAGE_RETURN = "\n";
	private static final String ESCAPED_TAB = "\\t";

	private static final char TAB = '\t';
	private static final String EQUAL = "=";
	private static final String COMMA = ",";
	private static final String PASSWORD = "password";

	protected String fDriver;
	protected String fConnectionString;
	private String fErrorMessage;
	private boolean fError;

	protected Properties fProps = new Properties();

  protected Connection fConnection;

  private static final Logger fLogger = LoggerFactory.getLogger(JDBCConnection.class);

  
  public JDBCConnection(String driver, String connectionString) {
  	this(driver, connectionString, -1);
  }
  
  /**
   * When no driver is given, the class is looked up by URL prefix; an unmatched URL leaves fDriver
   * null, and establishConnection later rejects that.
   */
  public JDBCConnection(String driver, String connectionString, long timeoutMS) {
  	super(timeoutMS);
  	fConnectionString = connectionString;	
  	if (StringUtil.nil(driver)) 
  	  fDriver = JDBCDriver.getDriver(fConnectionString);
  	else
  	 fDriver = driver;
  }
  
	/**
	 * A blank user name skips both user and password. The password is first passed through
	 * Encrypter.decrypt, and if that throws, the value is stored exactly as given.
	 */
	public void setAuthentication (String userName, String password)
	{
		if (StringUtil.nil(userName))
			return;
		
		setProperty("user",userName);
		if (password == null)
			return;
		try
		{
			Encrypter encrypter = new Encrypter();
			setProperty(PASSWORD,encrypter.decrypt(password));	
		}
		catch (Exception e)
		{
			// password might not have been encrypted
		  setProperty(PASSWORD,password);	
		}
	}
  
  /**
   * Returns null on any failure, after setError has logged the exception text and stack; callers
   * then read isError or getErrorMessage.
   */
  public Connection connect() {
  	
  	try {
      return establishConnection();
    } catch (Exception e) {
    	setError(e);    	
    }
    return null; 
  }
    
	public Connection establishConnection()
			throws ConnectionException, SQLException
	{
    if (StringUtil.nil(fDriver))
      throw new InvalidConnectionParameterException("JDBC driver not specified");
    
    if (StringUtil.nil(fConnectionString))
      throw new InvalidConnectionParameterException("JDBC connection string not specified");
          
    try 
    {
      // Loading the class by name lets the driver register itself with DriverManager before
      // getConnection runs.
      Class.forName(fDriver);
    } 
    catch (ClassNotFoundException e)
    {
       throw new InvalidConnectionParameterException("Unable to load JDBC driver: "+e.getMessage());
    }
        
    // The connection is kept in fConnection so that kill, isAlive and getConnection all see it.
    fConnection = DriverManager.getConnection(fConnectionString,fProps);

    return fConnection;
  }
	
	@Override
	public void kill() {
		// Errors from close are ignored, and the field is cleared either way so isAlive turns
		// false.
		if (fConnection!=null) {
			try  {
				fConnection.close();
			} catch (SQLException e) {			
			}			
			fConnection = null;
		}		
	}
	
	@Override
	public boolean isAlive() {
	  // Reports only that a connection object is held; it does not check whether that connection
	  // is closed.
	  return (fConnection != null);
	}
    
	public Connection getConnection() {
	  return fConnection;
	}
	
	protected void setError(String message)  {
		fError = true;
		fErrorMessage = message;
    fLogger.error(fErrorMessage);		
	}	
	
	public boolean isError() {
		return fError;
	}
	
	/**
	 * Builds one line for the throwable and one line per stack frame, each ending in a newline,
	 * then records and logs the result as the message.
	 */
	public void setError(Throwable t) {
		StringBuilder sb = new StringBuilder();

		sb.append(t.toString() + CARRIAGE_RETURN);
		StackTraceElement[] st = t.getStackTrace();
		for (int i=0; i < st.length;i++)
			sb.append(st[i].toString() + CARRIAGE_RETURN);
		
		setError(sb.toString());
	}
	
	/**
	 * A value made of the two characters backslash and t becomes a real tab character.
	 */
	public void setProperty(String name, String value) {
		if (ESCAPED_TAB.equals(value))
			value = String.valueOf(TAB);
		
		fProps.put(name, value);
	}

	public String getErrorMessage() 
	{
		return fErrorMessage;
	}

	/**
	 * Expects comma-separated name=value pairs; for example "a=1,b=\t" stores a as 1 and b as a
	 * tab.
	 */
	public void setProperties(String properties)
	{
		if (StringUtil.nil(properties))
			return;
		
		String[] props  = properties.split(COMMA);
		
		for (int i = 0; i < props.length;i++)
			setProperty(props[i]);
	}
	
	/**
	 * Entries that don't split into exactly two parts, such as "x" or "url=a=b", are skipped, and
	 * values are not trimmed.
	 */
	private void setProperty(String props)
	{
		String[] prop = props.split(EQUAL);
		
		if (prop.length==2)
			setProperty(prop[0],prop[1]);	
	}
}
