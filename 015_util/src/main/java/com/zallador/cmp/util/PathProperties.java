package com.zallador.cmp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PathProperties {
    private static final Logger LOG = LogManager.getLogger(PathProperties.class);

    /**
     * Load properties from property definitions stored at 'resource' path.
     * Properties are loaded from the first resource found in the following order:
     *
     * 1. Absolute file
     * 2. File within current context classpath
     * 3. File within Class.
     * If resource is not found and resource does not start with '/', try again using '/'.
     *
     * @param resourceName
     * @return Returns null if file not found. Note that no exception is thrown!
     */
    public static Properties get(String resourceName) throws IOException {
        Properties p = new Properties();

        // The stream is closed after loading. A null stream is allowed here and yields a null
        // result rather than empty Properties.
        try (InputStream is = getInputStreamFromPath(resourceName)){
            if (is != null) {
                p.load(is);
            } else {
                p = null;
            }
        }
        return p;
    }

    /**
     * Load properties to System.Properties. Loaded from resource using PathProperties.get
     * @param resourceName
     * @return true if properties are found.
     */
    public static boolean loadToSystemProperties(String resourceName) {
        boolean wasLoaded = false;

        try {
            Properties p = PathProperties.get(resourceName);
            // An existing but empty resource still counts as loaded.
            wasLoaded = p != null;
            if (wasLoaded) {
                for (Map.Entry<Object, Object> pp : p.entrySet()) {
                    LOG.trace("Adding to system.properties :" + pp.getKey() + "=" + pp.getValue());

                }
                // Existing system properties with the same keys are overwritten.
                System.getProperties().putAll(p);
            }
        } catch (IOException e) {
            // If reading fails, wasLoaded is still false, so the method returns false.
            e.printStackTrace();
        }
        return wasLoaded;
    }



    /**
     *
     * @param resourceName
     * @return BufferedReader for use getting file content line by line, or null if not found.
     */
    public static BufferedReader getBufferedReaderFromPathResource(String resourceName) {
        // The caller must close the reader, which also closes the stream. Bytes are decoded with
        // the platform default charset.
        InputStream is = getInputStreamFromPath(resourceName);
        if (is == null) {
            return null;
        }
        return new BufferedReader(new InputStreamReader(is));
    }

    /**
     * Using the following order to get InputStream
     * 1. File on file system
     * 2. File from Classloader,
     * 3. File relative to class.getResourceAsStream
     * @param resourceName
     */
    public static InputStream getInputStreamFromPath(String resourceName) {
        InputStream is = null;

        is = getInputStreamFromFile(resourceName);

        // Each source is tried only when the earlier ones found nothing, so a file on disk shadows
        // a classpath resource with the same name.
        if (is == null) {
            is = getInputStreamFromContextLoader(resourceName);
        }
        if (is == null) {
            is = getInputStreamFromClassResource(resourceName);
        }
        if (is == null) {
            // This retry happens at most once, because the new name starts with "/". For example,
            // "app.properties" is retried as "/app.properties", which the class lookup resolves
            // from the classpath root.
            if (!resourceName.startsWith("/")) {
                is = getInputStreamFromPath("/" + resourceName);
            }
        }
        return is;
    }


    private static InputStream getInputStreamFromFile(String resourceName) {
        File f = new File(resourceName);
        // Directories and missing paths fall through to the classpath lookups. Relative paths
        // resolve against the working directory.
        if (f.exists() && f.isFile()) {
            // OK, file found
        } else {
            return null;
        }

        try {
            return new FileInputStream(f);
        } catch (FileNotFoundException e) {
            LOG.warn("File exists but can't read it " + resourceName, e);
            // This should not happen as we checked that it exists
            // Nevertheless, managing it even as this state.
        }

        return null;
    }


    private static InputStream getInputStreamFromContextLoader(String resourceName) {
        // Uses the current thread's context class loader, which may differ from the loader of this
        // class.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (is != null) LOG.trace("getInputStreamFromContextLoader found resource " + resourceName);
        return is;
    }

    private static InputStream getInputStreamFromClassResource(String resourceName) {
        // A name without a leading "/" resolves relative to this class's package.
        InputStream is = PathProperties.class.getResourceAsStream(resourceName);
        if (is != null) LOG.trace("getInputStreamFromClassResource found resource " + resourceName);
        return is;
    }
}
