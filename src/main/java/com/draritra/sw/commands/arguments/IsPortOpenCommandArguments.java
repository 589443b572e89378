/*
 * Arguments of IS_PORT_OPEN: the address/port pairs to test.
 */
package com.draritra.sw.commands.arguments;

import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.IpAndPortDTO;
import java.util.List;
public class IsPortOpenCommandArguments extends BaseCommandArguments {

    private final List<IpAndPortDTO> ipAndPorts;

    public IsPortOpenCommandArguments(ExecutionContext context, List<IpAndPortDTO> ipAndPorts) {
        super(context);
        this.ipAndPorts = ipAndPorts;
    }

    public List<IpAndPortDTO> getIpAndPorts() {
        return ipAndPorts;
    }
}
