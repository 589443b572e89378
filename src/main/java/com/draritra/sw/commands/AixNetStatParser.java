/*
 * Parses AIX netstat output into communication-port records and builds the shell commands that
 * produce that output, in two matching forms. One form has a leading socket column, read by
 * parseNetStat; the other has no socket column, read by parseNetStatNoSocket. Each row's local and
 * foreign "address.port" fields are split on the last dot and turned into two filters. A row is
 * kept when either filter accepts the caller's arguments. Kept rows are grouped by local port, in
 * the order netstat printed them.
 */
package com.draritra.sw.commands;

import com.draritra.sw.commands.arguments.PortCommandArguments;
import com.draritra.sw.context.ExecutionContext;
import com.draritra.sw.dto.CommunicationPortDTO;
import com.draritra.sw.exeption.CommandOutputParsingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AixNetStatParser implements NetStatParser {

    @Override
    public Map<Integer, List<CommunicationPortDTO>> parseNetStat(String response, PortCommandArguments args, ExecutionContext context) {
        HashMap<Integer, List<CommunicationPortDTO>> commPorts = new HashMap<Integer, List<CommunicationPortDTO>>();
        // Splits on the line separator of the JVM running this code, so the output must use that
        // same separator or it is read as one line.
        String[] lines = response.split(System.getProperty("line.separator"));

        try {
            for (String line : lines) {
                line = line.trim();
                String[] columns = line.split("[ ]+");
                // A row with fewer than seven space-separated tokens is skipped, for example a row
                // with no state column. So is a row whose second token does not start with tcp or
                // udp, which covers headers and blank lines.
                if (columns.length >= 7) {
                    if (columns[1].toLowerCase().startsWith("tcp") || columns[1].toLowerCase().startsWith("udp")) {
                        // parse port


                        String address = columns[4];
                        Integer port = Integer.valueOf(address.substring(address.lastIndexOf('.') + 1));

                        // parse localAddress
                        String localAddress = address.substring(0, address.lastIndexOf('.'));

                        // parse socket name
                        String sockName = columns[0];


                        // The foreign field is split the same way, but its port stays a String
                        // because it may be "*": "*.*" gives host "*" and port "*".
                        address = columns[5];

                        // parse foreignHost
                        String foreignHost = address.substring(0, address.lastIndexOf('.'));

                        // parse foreignPort
                        String foreignPort = address.substring(address.lastIndexOf('.') + 1);

                        // parse protocol
                        String protocol = columns[1];

                        // parse state
                        String state = columns[6];



                        PortCommandArguments filterByPort = new PortCommandArguments(context, port, localAddress, PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT);
                        // This starts with a null port so it can still match on host alone when
                        // the foreign port is not numeric. The try below swaps in a port-bearing
                        // filter only if parsing succeeds.
                        PortCommandArguments filterByForeignPort = new PortCommandArguments(context, null, foreignHost, PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT);
                        try {
                            int foreignPortInt = Integer.parseInt(foreignPort);
                            filterByForeignPort = new PortCommandArguments(context, Integer.valueOf(foreignPortInt), foreignHost, PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT);

                        }catch (Exception e){
                            //Continue...
                        }


                        // The row is kept when the caller's arguments pass either the local or the
                        // foreign filter built from this row.
                        if (filterByPort.accept(args) || filterByForeignPort.accept(args)) {
                            // The socket token from column 0 is stored on the record. The AIX
                            // process mapper needs it before it will try rmsock.
                            CommunicationPortDTO portDTO = new CommunicationPortDTO(port, null, foreignHost, foreignPort, protocol, state, sockName);
                            portDTO.setLocalAddress(localAddress);

                            // Records are grouped by local port, and a new list is created the
                            // first time a port is seen. Several connections on the same port end
                            // up in one list, in output order.
                            List<CommunicationPortDTO> portList = commPorts.get(portDTO.getPort());

                            if (portList == null) {
                                portList = new ArrayList<CommunicationPortDTO>();
                                commPorts.put(portDTO.getPort(), portList);
                            }

                            portList.add(portDTO);
                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any failure in any row is wrapped with the host name, so no partial map is ever
            // returned.
            throw new CommandOutputParsingException("Failed to parse netstat -aan output comand on host " + context.getHostName(), e);
        }
        return commPorts;


    }

    @Override
    public String buildCommand(PortCommandArguments arg) {
        // Without a port filter, LISTEN rows come first, then ESTABLISHED or CONNECTED rows.
        // Piping the subshell through cat makes cat's exit status the command's status, so a grep
        // that matches nothing does not fail the command.
        String command = "(netstat -Aan | grep -E 'LISTEN' ; netstat -Aan | grep -E 'ESTABLISHED|CONNECTED';) | cat"; //List all bound & listening ports

        // The '.' separator is the same character the parser uses to split a port from its
        // address. The value is escaped because it is placed inside single quotes.
        String value = escapeSingleQuoted(arg.getFilterValueAsString("."));
        // Only the two address-and-port filter types narrow the output with grep; every other
        // filter type gets the unfiltered command.
        if ( (arg.getFilter().equals(PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT)) || (arg.getFilter().equals(PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT))) {
            // Both halves use -Aan, which adds the leading column that parseNetStat reads as
            // the socket name.
            command = "(netstat -Aan | grep -E '" + value + "' | grep -E 'LISTEN' ; netstat -Aan | grep -E '" + value + "' | grep -E 'ESTABLISHED|CONNECTED';) | cat";

        }
        return command;
    }



    /**
     * This function is similar to buildCommand with the execption that the pattern omits the process SOCKET in the netstat results
     */
    public String buildCommandNoSocket(PortCommandArguments arg) {
        // Uses -an in every branch, so rows carry no socket column and must be read by
        // parseNetStatNoSocket.
        String command = "(netstat -an | grep -E 'LISTEN' ; netstat -an | grep -E 'ESTABLISHED|CONNECTED';) | cat"; //List all bound & listening ports

        String value = escapeSingleQuoted(arg.getFilterValueAsString("."));
        if ( (arg.getFilter().equals(PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT)) || (arg.getFilter().equals(PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT))) {
            command = "(netstat -an | grep -E '" + value + "' | grep -E 'LISTEN' ; netstat -an | grep -E '" + value + "' | grep -E 'ESTABLISHED|CONNECTED';) | cat";

        }
        return command;
    }

    private static String escapeSingleQuoted(String s) {
        // Each quote becomes '\'' (close the quote, add an escaped quote, reopen it), so a'b
        // becomes a'\''b and stays one shell word.
        return s == null ? null : s.replace("'", "'\\''");
    }





    /**
     * This function is similar to parseNetStat, with the difference of handling the netstat response being one without SOCKET.
     */
    public Map<Integer, List<CommunicationPortDTO>> parseNetStatNoSocket(String response, PortCommandArguments args, ExecutionContext context) {
        HashMap<Integer, List<CommunicationPortDTO>> commPorts = new HashMap<Integer, List<CommunicationPortDTO>>();
        String[] lines = response.split(System.getProperty("line.separator"));

        try {
            for (String line : lines) {
                line = line.trim();
                String[] columns = line.split("[ ]+");
                // Rows here have one column fewer than in parseNetStat, so every index is shifted
                // left by one and six tokens are enough.
                if (columns.length >= 6) {
                    if (columns[0].toLowerCase().startsWith("tcp") || columns[0].toLowerCase().startsWith("udp")) {
                        // parse port


                        String address = columns[3];
                        Integer port = Integer.valueOf(address.substring(address.lastIndexOf('.') + 1));

                        // parse localAddress
                        String localAddress = address.substring(0, address.lastIndexOf('.'));


                        address = columns[4];

                        // parse foreignHost
                        String foreignHost = address.substring(0, address.lastIndexOf('.'));

                        // parse foreignPort
                        String foreignPort = address.substring(address.lastIndexOf('.') + 1);

                        // parse protocol
                        String protocol = columns[0];

                        // parse state
                        String state = columns[5];



                        PortCommandArguments filterByPort = new PortCommandArguments(context, port, localAddress, PortCommandArguments.FilterType.LOCAL_ADDRESS_AND_PORT);
                        PortCommandArguments filterByForeignPort = new PortCommandArguments(context, null, foreignHost, PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT);
                        try {
                            int foreignPortInt = Integer.parseInt(foreignPort);
                            filterByForeignPort = new PortCommandArguments(context, Integer.valueOf(foreignPortInt), foreignHost, PortCommandArguments.FilterType.FOREIGN_ADDRESS_AND_PORT);

                        }catch (Exception e){
                            //Continue...
                        }


                        if (filterByPort.accept(args) || filterByForeignPort.accept(args)) {
                            // The socket name is null here, so the AIX mapper will skip rmsock for
                            // these records and go straight to lsof.
                            CommunicationPortDTO portDTO = new CommunicationPortDTO(port, null, foreignHost, foreignPort, protocol, state, null);
                            portDTO.setLocalAddress(localAddress);

                            List<CommunicationPortDTO> portList = commPorts.get(portDTO.getPort());

                            if (portList == null) {
                                portList = new ArrayList<CommunicationPortDTO>();
                                commPorts.put(portDTO.getPort(), portList);
                            }

                            portList.add(portDTO);
                        }

                    }
                }
            }
        } catch (Exception e) {
            throw new CommandOutputParsingException("Failed to parse netstat -an output comand on host " + context.getHostName(), e);
        }
        return commPorts;


    }



}
