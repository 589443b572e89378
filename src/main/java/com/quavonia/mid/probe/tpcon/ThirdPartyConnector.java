/*
 * A third-party connector script (a Groovy class) run by GroovyConnectorProbe: it gets its
 * context, then either tests the connection or runs.
 */
package com.quavonia.mid.probe.tpcon;

public interface ThirdPartyConnector {
    void setContext(GroovyConnectorContext context);

    OperationStatus testConnection();

    OperationStatus execute();
}
