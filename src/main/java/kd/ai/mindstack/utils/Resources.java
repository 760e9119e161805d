/*
 * Reads classpath resources into strings, with an optional variant lookup: a suffix is inserted
 * before the file extension, and if that variant cannot be loaded the plain path is read instead.
 */
package kd.ai.mindstack.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Resources {

    private Resources() {
    }

    /**
     * E.g. "a/b.txt" with suffix "en" gives "a/b_en.txt", and a path without a dot gets the suffix
     * appended, "a/b" becoming "a/b_en"; a null or empty suffix returns the path unchanged.
     */
    public static String getAlternativeResourcePath(String resourcePath, String alternativeSuffix) {
        if (alternativeSuffix == null || alternativeSuffix.isEmpty()) {
            return resourcePath;
        }
        int p = resourcePath.lastIndexOf('.');
        if (p != -1) {
            return resourcePath.substring(0, p) + '_' + alternativeSuffix + resourcePath.substring(p);
        }
        return resourcePath + '_' + alternativeSuffix;
    }

    public static String loadAlternative(String resourceName, String alternativeSuffix, Class<?> resourcePackageClass) {
        // Resolves the name inside the package directory of the given class as an absolute path;
        // e.g. a class in x.y and the name p.txt give /x/y/p.txt.
        String resourcePath = '/' + resourcePackageClass.getPackage().getName().replace('.', '/') + '/' + resourceName;
        return loadAlternative(resourcePath, alternativeSuffix);
    }

    public static String load(String resourceName, Class<?> resourcePackageClass) {
        String resourcePath = '/' + resourcePackageClass.getPackage().getName().replace('.', '/') + '/' + resourceName;
        return load(resourcePath);
    }

    public static String loadAlternative(String resourcePath, String alternativeSuffix) {
        try {
            // Any failure on the variant, including the not-found RuntimeException thrown by load,
            // falls back to the base path, and a failure there propagates to the caller.
            return load(getAlternativeResourcePath(resourcePath, alternativeSuffix));
        } catch (Exception e) {
            return load(resourcePath);
        }

    }

    public static String load(String resourcePath) {
        // A leading slash makes the path absolute on the classpath; without it, the path resolves
        // relative to this class's package.
        try (InputStream is = Resources.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new RuntimeException("Resource not found " + resourcePath);
            }
            // The reader decodes with the platform default charset.
            try (InputStreamReader reader = new InputStreamReader(is)) {
                StringBuilder template = new StringBuilder(2048);
                char[] buf = new char[1024];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    template.append(buf, 0, len);
                }
                return template.toString();
            }
        } catch (IOException e) {
            // I/O failures are wrapped in an unchecked exception, so callers need not declare
            // IOException.
            throw new RuntimeException("Read resource template " + resourcePath + " error: " + e.getMessage(), e);
        }
    }

}
