/*
 * Keeps an exclusive lock on its own file from construction until release. The constructor opens
 * the file read-write, blocks until it gets the lock, and records the caller's token and the time
 * of acquisition. The streams and clean all work through that same locked file, and shouldRelease
 * compares the time held against a timeout. Callers must call release to drop the lock and close
 * the file.
 */
package org.evsazo.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class ReservedFile extends File {
    private static Logger log = LoggerFactory.getLogger(ReservedFile.class);
    private static final long serialVersionUID = 1L;

    // private members

    private RandomAccessFile raf;
    /**
     * Lock on raf's channel. Both streams are built on this channel, so streams obtained earlier
     * stop working once release closes raf.
     */
    private FileLock lock;
    private String reserve_token = null;
    private Instant taken_at = null;

    // public getters

    public String getToken() {
	return reserve_token;
    }

    public Instant getTakenAt() {
	return taken_at;
    }

    // methods to check elapsed time

    public Duration elapsedSince() {
	return Duration.between(taken_at, Instant.now());
    }

    /**
     * Compares whole seconds, truncated: with a timeout of 60, an elapsed 59.9 s gives false and
     * 60.0 s gives true.
     */
    public boolean shouldRelease(long timeout) {
	return elapsedSince().getSeconds() >= timeout;
    }

    // public actions

    public void clean() throws IOException {
	// Truncates the file to zero bytes through the locked handle, so the lock stays held.
	raf.setLength(0);
    }

    /**
     * Releases the lock before closing the file. If the channel is already closed, it logs and
     * rethrows, so raf.close is not reached on that path.
     */
    public void release() throws IOException {
	try {
	    lock.release();
	    LogWrapper.log(log, Level.DEBUG, "successfully released channel lock for " + this.getAbsolutePath());
	} catch (ClosedChannelException exc) {
	    LogWrapper.log(log, Level.ERROR,
		    "lock-acquiring channel for " + this.getName() + " has already been closed");
	    throw exc;
	}
	raf.close();
    }

    public InputStream getInputStream() {
	// Each call wraps a new stream over the same channel, so all streams share one file position.
	return new ChannelProtectedInputStream(Channels.newInputStream(lock.channel()));
    }

    public OutputStream getOutputStream() {
	return new ChannelProtectedOutputStream(Channels.newOutputStream(lock.channel()));
    }

    // ctor

    protected ReservedFile(String path, String token) throws IOException {
	super(path);
	// Mode "rw" creates the file if it does not exist yet.
	raf = new RandomAccessFile(this, "rw");
	try {
	    // A no-argument lock() is exclusive and blocks until no other process holds a lock on the
	    // file.
	    lock = raf.getChannel().lock();
	    reserve_token = token;
	    taken_at = Instant.now();
	    LogWrapper.log(log, Level.DEBUG, "successfully acquired channel lock for " + this.getAbsolutePath());
	} catch (Exception exc) {
	    LogWrapper.logException(log, exc);
	    LogWrapper.log(log, Level.ERROR, token + " - Failed acquiring channel lock for `" + path + "`");
	    // Closes the handle before rethrowing, so a failed constructor does not leave the file
	    // open.
	    raf.close();
	    throw exc;
	}
    }

    @Override
    public boolean renameTo(File dest) {
        return super.renameTo(dest);
    }
}
