package org.evsazo.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream over a locked file channel; close() flushes but leaves the channel open so the
 * lock is kept until the owning ReservedFile is released.
 */
public class ChannelProtectedOutputStream extends FilterOutputStream {

    public ChannelProtectedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
