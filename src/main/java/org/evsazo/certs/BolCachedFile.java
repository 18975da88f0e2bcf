/*
 * Holds a file's text with its last-modified time, and serializes both through Externalizable by
 * writing the long and then the string.
 */
package org.evsazo.certs;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class BolCachedFile implements Externalizable {
    private long lastModified;
    private String content;

    public long getLastModified() { return lastModified; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content=content; }

    public void setLastModified(long lastModified) { this.lastModified=lastModified; }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(lastModified);
        out.writeObject(content);
    }

    /**
     * Reads the fields in the same order that writeExternal writes them, so changing the order on
     * either side breaks the round trip.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        lastModified = in.readLong();
        content = (String) in.readObject();
    }

    public String toString() { return "PemFile{lastModified=" + lastModified + ", content='" + content + "'}"; }
}
