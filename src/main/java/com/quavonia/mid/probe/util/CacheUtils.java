/*
 * Helpers for caching discovery provider results: which provider methods
 * ("ProviderClass.method") are cacheable or always cached, cache keys from call arguments, and the
 * Base64 Java-serialization form cached values are stored in.
 */
package com.quavonia.mid.probe.util;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CacheUtils {
    private static final String DEFAULT_CACHED = "SSHProviderTerminal.executeCommand,SSHProviderTerminal.getFile,"
            + "SNMPProviderImpl.getScalar,SNMPProviderImpl.getTable,SNMPProviderImpl.walk,"
            + "WMIProviderImpl.executeQuery,WMIProviderImpl.getRegistryValue,WMIProviderImpl.enumKeys,"
            + "WMIProviderImpl.getFile,WMIProviderImpl.getFileInfo,PortScannerProvider.scan";
    private static final String DEFAULT_FORCED = "";

    public static boolean isCachedMethodType(String methodType) {
        return toSet(DEFAULT_CACHED).contains(methodType);
    }

    public static boolean isForcedCachedMethodType(String methodType) {
        return toSet(DEFAULT_FORCED).contains(methodType);
    }

    private static Set<String> toSet(String list) {
        Set<String> set = new HashSet<>();
        for (String s : list.split(","))
            if (!s.trim().isEmpty())
                set.add(s.trim());
        return set;
    }

    /** One key for an argument list: the arguments' string forms, arrays expanded, joined by '|'. */
    public static String buildKeyArgs(Object[] args) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sb.append('|');
            Object a = args[i];
            sb.append(a instanceof Object[] ? Arrays.deepToString((Object[]) a) : String.valueOf(a));
        }
        return sb.toString();
    }

    public static String serializeValueToCache(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return Base64.encodeBase64String(bytes.toByteArray());
    }

    public static Object deserializeValueFromCache(String value) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(value)))) {
            return in.readObject();
        }
    }
}
