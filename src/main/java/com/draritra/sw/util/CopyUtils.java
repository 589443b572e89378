/*
 * Deep copy of serializable values through Java serialization.
 */
package com.draritra.sw.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CopyUtils {

    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T value) {
        if (value == null)
            return null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                out.writeObject(value);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy value of " + value.getClass().getName(), e);
        }
    }
}
