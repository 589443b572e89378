/*
 * Arguments of PROCESS_BY_FOREIGN_ADDRESS: the remote address and port of the connection.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;

public class ProcessByForeignAddressCommandArguments extends BaseCommandArguments {

    private final String foreignAddress;
    private final Integer foreignPort;

    public ProcessByForeignAddressCommandArguments(ExecutionContext context, String foreignAddress, Integer foreignPort) {
        super(context);
        this.foreignAddress = foreignAddress;
        this.foreignPort = foreignPort;
    }

    public String getForeignAddress() { return foreignAddress; }
    public Integer getForeignPort() { return foreignPort; }
}
