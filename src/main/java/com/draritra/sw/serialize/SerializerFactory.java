/*
 * Serializes pattern debugger tasks and results: JSON through the engine's mapper, or Java
 * serialization in Base64.
 */
package com.draritra.sw.serialize;

import com.draritra.sw.dto.SerializationMethod;
import com.draritra.sw.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public class SerializerFactory {

    public static <T> T deserialize(SerializationMethod method, String data, Class<T> clazz) {
        if (method == SerializationMethod.JAVA) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
                return clazz.cast(in.readObject());
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot deserialize " + clazz.getSimpleName(), e);
            }
        }
        return JSONUtil.fromJSON(data, clazz);
    }

    public static String serialize(SerializationMethod method, Serializable value) {
        if (method == SerializationMethod.JAVA) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                    out.writeObject(value);
                }
                return Base64.getEncoder().encodeToString(bos.toByteArray());
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot serialize " + value.getClass().getSimpleName(), e);
            }
        }
        return JSONUtil.toJSON(value);
    }
}
