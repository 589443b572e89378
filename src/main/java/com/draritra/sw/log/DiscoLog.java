/*
 * Logger of the discovery engine. Messages go to the MID log (with {n} / {} placeholders filled
 * from the arguments, and a trailing exception logged with its stack trace); the per-thread
 * Discovery Log tree of pattern, section and step nodes is built alongside and sent to the
 * instance with the results. debugex messages are also recorded on the current log node.
 */
package com.draritra.sw.log;

import com.draritra.sw.dto.DiscoveryLogNodeDTO;
import com.draritra.sw.dto.DiscoveryLogNodeStatus;
import com.draritra.sw.dto.DiscoveryLogNodeType;
import com.glide.util.Log;

import java.text.MessageFormat;

public class DiscoLog {

    private static final ThreadLocal<DiscoveryLogNodeDTO> ROOT = new ThreadLocal<DiscoveryLogNodeDTO>();
    private static final int MAX_RESULT_MESSAGE = 4000;

    private final String name;

    private DiscoLog(String name) {
        this.name = name;
    }

    public static DiscoLog getLogger(Class<?> clazz) {
        return new DiscoLog(clazz.getSimpleName());
    }

    /** The Discovery Log tree of the current thread, or null when no node was created. */
    public static DiscoveryLogNodeDTO getDiscoveryLog() {
        return ROOT.get();
    }

    /** Starts a new Discovery Log for the current thread. */
    public static void resetDiscoveryLog() {
        ROOT.remove();
    }

    /** Sets the status of the most recent node at the given level. */
    public static void setStatus(DiscoveryLogNodeStatus status, int level) {
        DiscoveryLogNodeDTO root = ROOT.get();
        DiscoveryLogNodeDTO node = root == null ? null : root.findLastNode(level);
        if (node != null)
            node.setStatus(status);
    }

    public void newLogNode(String message, int level, String nodeName, DiscoveryLogNodeType type, String sysId) {
        newLogNode(message, level, nodeName, type, sysId, DiscoveryLogNodeStatus.SUCCESS);
    }

    /** Adds a node under the most recent node of a lower level (the root for level 1). */
    public void newLogNode(String message, int level, String nodeName, DiscoveryLogNodeType type, String sysId,
            DiscoveryLogNodeStatus status) {
        DiscoveryLogNodeDTO root = ROOT.get();
        if (root == null) {
            root = new DiscoveryLogNodeDTO("Discovery", 0, null, DiscoveryLogNodeType.NONE, "");
            ROOT.set(root);
        }
        DiscoveryLogNodeDTO parent = root;
        for (int l = level - 1; l > 0; l--) {
            DiscoveryLogNodeDTO p = root.findLastNode(l);
            if (p != null) {
                parent = p;
                break;
            }
        }
        DiscoveryLogNodeDTO node = new DiscoveryLogNodeDTO(nodeName, level, message, type, sysId);
        node.setStatus(status);
        parent.getChildren().add(node);
        if (message != null)
            debug(nodeName + ": " + message);
    }

    public String buildCommandResultMessage(String result) {
        if (result == null)
            return "Command result: <null>";
        String r = result.length() > MAX_RESULT_MESSAGE ? result.substring(0, MAX_RESULT_MESSAGE) + "... (truncated)" : result;
        return "Command result:\n" + r;
    }

    public void debug(String message, Object... args) {
        Throwable t = trailingThrowable(args);
        Log.debug(format(message, args) + (t == null ? "" : ": " + t));
    }

    /** Debug message that is also recorded on the current Discovery Log node. */
    public void debugex(String message) {
        debugex(message, null);
    }

    public void debugex(String message, Throwable t) {
        String m = prefix(message) + (t == null ? "" : ": " + t);
        Log.debug(m);
        DiscoveryLogNodeDTO root = ROOT.get();
        if (root != null)
            root.findLastNode().getDebugMessages().add(message + (t == null ? "" : ": " + t.getMessage()));
    }

    public void info(String message, Object... args) {
        Throwable t = trailingThrowable(args);
        if (t == null)
            Log.info(format(message, args));
        else
            Log.warn(format(message, args), t);
    }

    public void warn(String message, Object... args) {
        Throwable t = trailingThrowable(args);
        if (t == null)
            Log.warn(format(message, args));
        else
            Log.warn(format(message, args), t);
    }

    public void error(String message, Object... args) {
        Throwable t = trailingThrowable(args);
        if (t == null)
            Log.error(format(message, args));
        else
            Log.error(format(message, args), t);
    }

    public void error(Throwable t) {
        Log.error(prefix(String.valueOf(t.getMessage())), t);
    }

    private String prefix(String message) {
        return name + ": " + message;
    }

    private static Throwable trailingThrowable(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }

    /** Fills {0}-style placeholders, or {} placeholders in order, with the non-exception arguments. */
    private String format(String message, Object[] args) {
        String m = String.valueOf(message);
        int n = args == null ? 0 : args.length - (trailingThrowable(args) == null ? 0 : 1);
        if (n > 0) {
            if (m.contains("{}")) {
                for (int i = 0; i < n && m.contains("{}"); i++) {
                    int p = m.indexOf("{}");
                    m = m.substring(0, p) + args[i] + m.substring(p + 2);
                }
            } else if (m.matches("(?s).*\\{\\d+\\}.*")) {
                Object[] a = new Object[n];
                System.arraycopy(args, 0, a, 0, n);
                try {
                    m = MessageFormat.format(m.replace("'", "''"), a);
                } catch (IllegalArgumentException e) {
                    // keep the raw message
                }
            } else {
                StringBuilder sb = new StringBuilder(m);
                for (int i = 0; i < n; i++)
                    sb.append(i == 0 ? " " : ", ").append(args[i]);
                m = sb.toString();
            }
        }
        return prefix(m);
    }
}
