/*
 * Collects the host's name, operating system family, a chosen IPv4 address with its network and
 * default router, and on Windows its NetBIOS domain. query picks per-OS commands and regular
 * expressions and passes them to queryGeneric, which runs the commands, pairs default gateways
 * with the routing-table networks that contain them, and stores those pairs as routing entries.
 * selectIpAndRouter then chooses the reported address, network and router from the entries. The
 * getters return what the last query stored.
 */
package com.quavonia.mid;

import com.glide.util.HostUtil;
import com.glide.util.IConstants;
import com.glide.util.ProcessRunner;
import com.glide.util.StringUtil;
import com.glide.util.SystemUtil;
import com.quavonia.mid.probe.util.NBTQuery;
import com.quavonia.mid.services.FileSystem;
import com.draritra.commons.networks.IPAddressV4;
import com.draritra.commons.networks.IPNetmaskV4;
import com.draritra.commons.networks.IPNetworkV4;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.core_automation_common.util.RoutingEntry;
import com.draritra.discovery.IDiscoveryConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Host information gathering for a host machine running MID server.
 */
public class MIDServerHostInfo implements IDiscoveryConstants, IConstants {

    private static final String HOST_OS_WINDOWS = "Windows";
    private static final String HOST_OS_SOLARIS = "Solaris";
    private static final String HOST_OS_LINUX = "Linux";
    private static final String HOST_OS_BSD_MAC = "Mac/FreeBSD";

    /**
     * Windows netstat default route: a row whose destination and mask are both all-zero, with the
     * gateway that follows captured in group 1.
     */
    private static final Pattern WIN_EXTR_GATEWAY = Pattern.compile("\\b(?:0\\.0\\.0\\.0\\s+){2}(\\d+\\.\\d+\\.\\d+\\.\\d+)");
    /**
     * Matches Windows IPv4 route rows: network in group 1, mask in group 2, then a gateway or
     * On-link, the interface address and the metric.
     */
    private static final Pattern WIN_EXTR_ROUTES  = Pattern.compile("(?im)^\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(?:(\\d+\\.\\d+\\.\\d+\\.\\d+)|(?:On-link))\\s*(?:\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(?:\\d+)\\s*$");

    private static final Pattern BSD_EXTR_GATEWAY = Pattern.compile("(?im)^.*default\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s.*$");
    /**
     * Matches ifconfig inet lines: group 1 is the interface address and group 2 an eight-hex-digit
     * mask, with or without a 0x prefix.
     */
    private static final Pattern BSD_EXTR_ROUTES  = Pattern.compile("(?im)^\\s*inet\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*netmask *((?:0x)?[0-9a-fA-F]{8})\\s.*$");

    private static final Pattern SOLARIS_EXTR_GATEWAY = Pattern.compile("(?im)^.*default\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s.*$");
    private static final Pattern SOLARIS_EXTR_ROUTES  = Pattern.compile("(?im)^\\s*inet\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*netmask *((?:0x)?[0-9a-fA-F]{8})\\s.*$");

    /**
     * Linux default route: an all-zero destination followed by the gateway in group 1.
     */
    private static final Pattern LINUX_EXTR_GATEWAY = Pattern.compile("(?im)^\\s*0\\.0\\.0\\.0\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+).*$");
    /**
     * Linux rows read destination, gateway, mask, which is why queryLinux passes groups 1 and 3.
     */
    private static final Pattern LINUX_EXTR_ROUTES  = Pattern.compile("(?im)^\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*(\\d+\\.\\d+\\.\\d+\\.\\d+).*$");

    private static final Logger fLogger = LoggerFactory.getLogger(MIDServerHostInfo.class);

    private IPAddressV4 fIPAddress;
    private IPNetworkV4 fNetwork;
    private IPAddressV4 fRouter;

    private String fHostName;
    private String fDomain;
    private String fHostOS;

    /**
     * Filled by queryGeneric and read by selectIpAndRouter; getRoutingEntries returns this list
     * itself, so changes made by callers affect it.
     */
    private List<RoutingEntry> fRoutingEntries = new ArrayList<>();

	/**
	 * Queries host information from the local host and creates the list of routing entries (#getRoutingEntries).
	 */
    public void query() {

        fHostName = HostUtil.getHostname();
        fRoutingEntries = new ArrayList<>();

        if (SystemUtil.isWindows())
            queryWindows();
        else if (SystemUtil.isSolaris())
            querySolaris();
        else if (SystemUtil.isFreeBSD() || SystemUtil.isMacOSX())
            queryBSD();
        else
            queryLinux();
    }


    private void queryWindows() {

        fHostOS = HOST_OS_WINDOWS;
        queryGeneric("netstat -rn", null, WIN_EXTR_GATEWAY, WIN_EXTR_ROUTES, true, 1, 2);
    }


    private void querySolaris() {

        fHostOS = HOST_OS_SOLARIS;
        // Here the routing table supplies only gateways; networks come from ifconfig, whose inet
        // lines pair an interface address with a hex mask.
        queryGeneric("netstat -rn -f inet", "ifconfig -au inet", SOLARIS_EXTR_GATEWAY, SOLARIS_EXTR_ROUTES, false, 1, 2);
    }


    private void queryBSD() {

        fHostOS = HOST_OS_BSD_MAC;
        queryGeneric("netstat -rn -f inet", "ifconfig -au inet", BSD_EXTR_GATEWAY, BSD_EXTR_ROUTES, false, 1, 2);
    }


    private void queryLinux() {

        fHostOS = HOST_OS_LINUX;
        queryGeneric("netstat -rn", null, LINUX_EXTR_GATEWAY, LINUX_EXTR_ROUTES, false, 1, 3);
    }


    /**
     * Generic query and parse method, that can be slightly customized via parameters by each OS.
     * <p>
     * A first round of parsing extracts all default routers, a second round extracts networks and masks;
     * each router that lies within one of the extracted networks forms a routing entry.
     * <p>
     * Networks are only used if their mask has a bit count other than 0 and 32.
     *
     * @param cmdExGateway System call for extracting the default gateway.
     * @param cmdExRoute   System call for extracting the routes. If null, the output of cmdExGateway is used.
     * @param patExGateway Regular expression for default gateway table
     * @param patExRoute   Regular expression for routing table
     * @param exDomain     <code>true</code> to query and extract <b>domain</b> value, <code>false</code>
     *                     otherwise
     * @param patNetGrp    Capture group (1 offset) for the network portion. Used in {@link Matcher#group(int)}
     * @param patMskGrp    Capture group (1 offset) for the mask portion. Used in {@link Matcher#group(int)}
     *
     * @see IPNetworkV4#contains(IPAddressV4)
     */
    private void queryGeneric(String cmdExGateway, String cmdExRoute, Pattern patExGateway, Pattern patExRoute, boolean exDomain, int patNetGrp, int patMskGrp) {

        // extract list of all default routers

        String resp = query(cmdExGateway);
        // When the command cannot run, no entries are recorded and nothing is selected, so the
        // address, network and router getters keep their earlier values.
        if (resp == null) return;

        ArrayList<IPAddressV4> routers = new ArrayList<>();

        Matcher mat = patExGateway.matcher(resp);
        while (mat.find()) {
            IPAddressV4 router = IPAddressV4.getIPAddressV4Instance(mat.group(1));
            if (router != null) routers.add(router);
        }

        // extract routing table

        if (cmdExRoute != null) resp = query(cmdExRoute);
        // With no separate route command, the gateway output is parsed a second time with the
        // route pattern.
        if (resp == null) return;

        mat = patExRoute.matcher(resp);
        while (mat.find()) {

            String net = mat.group(patNetGrp);
            String mask = mat.group(patMskGrp);

            // A null result means the combined network and mask text did not parse, so the row is
            // skipped.
            IPNetworkV4 network = IPNetworkV4.getIPNetworkInstance(net + "/" + mask);
            if (network == null || !isUsableNetwork(network)) continue;

            // Each router is paired with at most one network, the first usable one in table order
            // that contains it; removing it stops later networks from claiming it, and the break
            // exits before the changed list is iterated again.
            for (IPAddressV4 router : routers) {
                if (network.contains(router)) {
                    fRoutingEntries.add(new RoutingEntry(router, network));
                    routers.remove(router);
                    break;
                }
            }
        }

        selectIpAndRouter();

        // Only the Windows path asks for a domain, by sending a NetBIOS query for the local host
        // address; if the local host cannot be resolved the domain stays unset.
        if (exDomain) {

            try {
                NBTQuery nq = new NBTQuery();
                IPAddressV4 ourIP = new IPAddressV4(InetAddress.getLocalHost().getHostAddress());

                nq.query(ourIP);
                fDomain = nq.getDomainName();

            } catch (UnknownHostException e) {}
        }
    }


    private String query(String command) {

        ProcessRunner p = new ProcessRunner();
        int rc = p.runCommand(command);

        String result = null;

        // Only a negative return code counts as failure and yields null; any other code, including
        // a non-zero exit status, still returns the joined output.
        if (rc >= 0)
            result = StringUtil.join(p.getOutputLines(), "\n");

        return result;
    }


    private boolean isUsableNetwork(IPNetworkV4 net) {

        IPNetmaskV4 mask = net.getNetmask();
        // Drops zero-bit masks, which cover every address, and 32-bit host routes; a 24-bit mask,
        // for example, passes.
        return mask.getBitCount() != 0 && mask.getBitCount() != 32;
    }


    /**
     * <ul>
     * <li>Select the first IP that has a matching router. If none, select first IP available.
     * <li>Select the router for the selected IP. If none, select first router in the routing table.
     * </ul>
     */
    private void selectIpAndRouter() {

        List<String> list = new ArrayList(HostUtil.getNonLoopbackIPs());
        List<IPAddressV4> ips = list.stream().map(ip -> IPAddressV4.getIPAddressV4Instance(ip)).collect(Collectors.toList());

        // With no non-loopback addresses, the address of InetAddress.getLocalHost is used instead;
        // if that lookup fails a warning is logged and an all-zero address is used.
        if (ips.size() == 0) {

            String localHostIp;

            try {
                localHostIp = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                fLogger.warn(e);
                localHostIp = "0.0.0.0";
            }

            ips.add(IPAddressV4.getIPAddressV4Instance(localHostIp)); // no non-loopback IPs found, fall back to the local host address
        }

        // With no routing entries only the address is set; the network and router keep their
        // previous values.
        if (fRoutingEntries.isEmpty()) {
            fIPAddress = ips.get(0);
        }
        else {

            // Entries are tried in the order found, and the first whose network contains any host
            // address wins, taking the first such address. Example: entries A then B with host
            // addresses only inside B selects B's router and the first address in B.
            for (RoutingEntry entry : fRoutingEntries) {

                final IPNetworkV4 subnet = entry.getNetwork();
                List<IPAddressV4> ipsInSubnet = ips.stream().filter(ip -> subnet.contains(ip)).collect(Collectors.toList());

                if (ipsInSubnet.size() > 0) {
                    fIPAddress = ipsInSubnet.get(0);
                    fNetwork =   entry.getNetwork();
                    fRouter =    entry.getRouter();
                    return;
                }
            }

            // Fallback: pick routing entry #1 and IP #1

            RoutingEntry entry = fRoutingEntries.get(0);

            // No host address lies in any routed network, so the first address is paired with the
            // first entry's network and router even though they may not match.
            fIPAddress = ips.get(0);
            fNetwork = entry.getNetwork();
            fRouter = entry.getRouter();
        }
    }


    public String getHostName() {
        return fHostName;
    }


    public String getDomain() {
        return fDomain;
    }


    public String getHostOS() {
        return fHostOS;
    }


    public IPAddressV4 getIPAddress() {
        return fIPAddress;
    }


    public IPNetworkV4 getNetwork() {
        return fNetwork;
    }


    public IPAddressV4 getRouter() {
        return fRouter;
    }


    public List<RoutingEntry> getRoutingEntries() {
        return fRoutingEntries;
    }

	/**
	 * Gets the home directory of the MID.
	 *
	 * @return the MID home directory path.
	 */
	public String getHomeDir() {
		return FileSystem.get().getHomePath();
	}
	
}
