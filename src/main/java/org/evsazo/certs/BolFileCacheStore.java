package org.evsazo.certs;

import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the cached PKI answers that HttpTransport stores as serialized BolCachedFile objects.
 */
public class BolFileCacheStore {

    /**
     * @return the cached content, or null when the file is missing or cannot be read
     */
    public String getFileFromCache(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return ((BolCachedFile) in.readObject()).getContent();
        } catch (Exception e) {
            return null;
        }
    }
}
