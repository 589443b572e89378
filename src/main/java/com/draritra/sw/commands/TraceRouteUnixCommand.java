/*
 * Traces the route to a target given as a single string by running traceroute -n over SSH, but
 * only after a ping to the target succeeds. The output is parsed into a Hop/IP table, which is
 * returned only when its last hop equals the target; otherwise an empty table comes back.
 */
package com.draritra.sw.commands;

import com.glide.util.Log;
import com.draritra.sw.commands.arguments.SingleStringCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import com.draritra.sw.exception.ValidationException;

@CommandMetaData(
        applyToOsFamily = "UNIX",
        order = 0)
public class TraceRouteUnixCommand extends SshCommand<CommandResultTable, SingleStringCommandArguments> {

    final String rowRegex = "^\\s*(\\d+)[^\\d]+([^\\s]+).*";

    final String[] headerNames = new String[]{"Hop", "IP"};

    // The trace route is considered successful if the last hop returns the expected ip

    @Override
    public CommandResultTable execute(SingleStringCommandArguments input) {
        if (input.getValue() == null || input.getValue().isEmpty()) {
            throw new ValidationException("Input value to TraceRouteUnixCommand cannot be empty.");
        }

        Log.debug("Running trace route to " + input.getValue());

        ExecutionContext context = input.getContext();

        Boolean pingResult = context.getCommandManager().ping(context, input.getValue(), 2);
        // A null or false ping result returns an empty table without running traceroute.
        if (pingResult == null || !pingResult) {
            return new CommandResultTableImpl(); //If I can't ping the host, I definitely I can't traceroute to it
        }

        // The value is single-quoted so the shell passes it to traceroute as one literal argument.
        String result = getSSHProvider(input.getContext()).execCommand("traceroute -n " + shellQuote(input.getValue()));

        CommandResultTable table = new CommandResultTableImpl(headerNames, "\n");
        table.parseText(result, rowRegex);
        // With no parsed rows, the empty parsed table is returned as it is.
        if (!table.getRows().isEmpty()) {
            // The last row's IP is compared by exact string match with the input, and -n makes the
            // output numeric.
            String lastIP = (String) ((ObjectReference) table.get(table.getRows().size() - 1)).getFieldValue("IP");
            if (lastIP == null || !lastIP.equals(input.getValue())) {
                return new CommandResultTableImpl(); //If I didn't get to the input value, I return an empty table
            }
        }
        return table;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the result stays
     * one literal word; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public CommandType<CommandResultTable, SingleStringCommandArguments> getCommandType() {
        return CommandType.TRACE_ROUTE;
    }
}
