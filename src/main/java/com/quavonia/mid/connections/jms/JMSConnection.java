package com.quavonia.mid.connections.jms;

import com.glide.util.Encrypter;
import com.glide.util.IConstants;
import com.glide.util.StringUtil;
import com.quavonia.mid.connections.AConnection;
import com.draritra.automation_common.integration.exceptions.ConnectionException;
import com.draritra.automation_common.integration.exceptions.InvalidConnectionParameterException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Abstraction of connection to JMS destination
 *
 */
public class JMSConnection extends AConnection implements IConstants  {
	private static final String CARRIAGE_RETURN = "\n";

    private String fErrorMessage;
    private boolean fError;
    private String fUserName;
    private String fPassword;

    protected Connection fConnection;
    private InitialContext fInitialContext;

    private final static Logger fLogger = LoggerFactory.getLogger(JMSConnection.class);

    /**
     * Passes a timeout of -1 to AConnection; what -1 means is decided there.
     */
    public JMSConnection(InitialContext initialContext) {
        this(initialContext, -1);
    }

    public JMSConnection(InitialContext initialContext, long timeoutMS) {
        super(timeoutMS);
        fInitialContext = initialContext;
    }

    public InitialContext getInitialContext() {
        return fInitialContext;
    }

    /**
     * Set authentication credentials.
     * The password may be stored encrypted and is decrypted prior to use;
     * if decryption fails it is used as given.
     *
     * @param userName  Username. Null or empty values are ignored. Method does nothing.
     * @param pwd Encrypted password. May be null
     */
    public void setAuthentication(String userName, String pwd) {
        // A null or empty user name returns before either field changes, so any credentials set
        // earlier stay in effect.
        if ( StringUtil.nil(userName) )
            return;

        fLogger.info( "Setting JMS user name to: " + userName );
        fUserName = userName;

        // Every Exception is caught, so once a user name is accepted the password field is always
        // assigned, decrypted or not.
        try {
            Encrypter encrypter = new Encrypter();
            fPassword = encrypter.decrypt(pwd);
        } catch (Exception e1) {
            fPassword = pwd;
        }
    }

    /**
     * The factory is always looked up under the fixed name "connectionFactory", so the context's
     * environment must bind that name. Naming and JMS failures are both recorded through setError
     * before being rethrown.
     */
    public Connection establishConnection() throws ConnectionException {
    	try {
	        ConnectionFactory connectionFactory = (ConnectionFactory) fInitialContext.lookup("connectionFactory");
			fConnection = connectionFactory.createConnection(fUserName, fPassword);

	        return fConnection;
		} catch ( NamingException e ) {
			setError(e);
			throw new InvalidConnectionParameterException("Unable to connect to JMS destination: " + e.getMessage());
		} catch ( JMSException e ) {
			setError(e);
			throw new InvalidConnectionParameterException("Unable to connect to JMS destination: " + e.getMessage());
		}
    }

    @Override
    public void kill() {
        // Close errors are ignored and the field is cleared anyway, so isAlive() is false after
        // kill(). A second kill() does nothing.
        if ( fConnection != null ) {
            try {
                fConnection.close();
            } catch ( JMSException e ) {}
            fConnection = null;
        }
    }

    @Override
    public boolean isAlive() {
        // JMS Connections have no persistent status, so this function just
        // indicates whether or not a connection had been opened
        return (fConnection != null);
    }

    public Connection getConnection()  { return fConnection; }

    /**
     * Nothing in this class resets fError, so isError() stays true after a later successful call.
     */
    protected void setError(String p) {
    	fError = true;
    	fErrorMessage = p;

    	fLogger.error(fErrorMessage);
    }

    public boolean isError()            { return fError; }

    /**
     * Appends the stack trace to the error message
     *
     * @param t
     */
    public void setError(Throwable t) {
    	// Builds one line for the exception and one per stack frame, each ending in "\n". For
    	// example, three frames give four lines. Only t's own trace is included, not its causes.
    	StringBuilder sb = new StringBuilder();

    	sb.append(t.toString() + CARRIAGE_RETURN);

    	StackTraceElement[] st = t.getStackTrace();
    	for (int i = 0; i < st.length; i++) {
    		sb.append(st[i].toString() + CARRIAGE_RETURN);
    	}
    	setError(sb.toString());
    }
    public String  getErrorMessage()    { return fErrorMessage; }
}
