/*
 * Reads model credentials from a properties file at the classpath root into a plain string map.
 */
package kd.ai.mindstack.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class ModelKeys {

    public static Map<String, String> loadKeys() throws IOException {
        Properties ps = new Properties();
        try (InputStream inputStream = ModelKeys.class.getResourceAsStream("/model_keys.properties")) {
            // getResourceAsStream returns null when the resource is missing, so that case becomes
            // an IOException instead of an empty map.
            if (inputStream != null) {
                ps.load(inputStream);
            } else {
                throw new IOException("Cannot find model_keys.properties in classpath");
            }
        }
        final int size = ps.entrySet().size();
        Map<String, String> map = new HashMap<>(size);
        for (Map.Entry<Object, Object> item : ps.entrySet()) {
            // Properties.load stores only strings, so these casts hold for entries read from the
            // file.
            map.put((String) item.getKey(), (String) item.getValue());
        }
        return map;
    }
}
