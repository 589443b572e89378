/*
 * Checked exception that JAX-WS throws from invoke when the service answers with an
 * InformationServiceFaultContract fault; the unmarshalled fault detail travels with it.
 */
package org.tempuri;

import javax.xml.ws.WebFault;

/**
 * The Query fault class names the same fault element, and the operation's throws clause decides
 * which class is thrown.
 */
@WebFault(name = "InformationServiceFaultContract", targetNamespace = "http://schemas.telletix.com/2007/08/informationservice")
public class InformationServiceInvokeInfoServiceFaultContractFaultFaultMessage extends java.lang.Exception {

	private static final long serialVersionUID = 1L;
	private com.telletix.schemas._2007._08.informationservice.InformationServiceFaultContract faultInfo;

    public InformationServiceInvokeInfoServiceFaultContractFaultFaultMessage(String message, com.telletix.schemas._2007._08.informationservice.InformationServiceFaultContract faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as above, also keeping the underlying cause.
     */
    public InformationServiceInvokeInfoServiceFaultContractFaultFaultMessage(String message, com.telletix.schemas._2007._08.informationservice.InformationServiceFaultContract faultInfo, java.lang.Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public com.telletix.schemas._2007._08.informationservice.InformationServiceFaultContract getFaultInfo() {
        return faultInfo;
    }
}
