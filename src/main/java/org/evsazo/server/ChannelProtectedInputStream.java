package org.evsazo.server;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Input stream over a locked file channel; close() leaves the channel open so the lock is kept
 * until the owning ReservedFile is released.
 */
public class ChannelProtectedInputStream extends FilterInputStream {

    public ChannelProtectedInputStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // the channel belongs to the ReservedFile
    }
}
