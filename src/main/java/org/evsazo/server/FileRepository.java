package org.evsazo.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Keeps the files reserved for sending per token, and the sent and received file records.
 * Every getter returns a copy, so callers may change the repository while walking the result.
 */
public class FileRepository {
    private static Logger log = LoggerFactory.getLogger(FileRepository.class);

    private final Map<String, ReservedFile> reservedFiles = new LinkedHashMap<>();
    private final List<SentFile> sentFiles = new ArrayList<>();
    private final List<ReceivedFile> receivedFiles = new ArrayList<>();

    /**
     * Locks a file for the caller, who cleans, writes and releases it. It is not a send
     * reservation.
     */
    public static ReservedFile reserveFile(String path) throws IOException {
        return new ReservedFile(path, null);
    }

    /** Files waiting in a directory, ordered by name. */
    public List<File> getWaitingFiles(String dir) {
        File[] files = new File(dir).listFiles(File::isFile);
        List<File> waiting = new ArrayList<>(null == files ? List.of() : Arrays.asList(files));
        waiting.sort(Comparator.comparing(File::getName));
        return waiting;
    }

    /**
     * Reserves the named waiting file, or with no name the first waiting file not yet reserved.
     *
     * @return the reservation recorded under the token, or null when there is nothing to reserve
     */
    public synchronized ReservedFile reserveFileForSending(String dir, String token, String name) throws IOException {
        for (File file : getWaitingFiles(dir)) {
            if ((null == name || file.getName().equals(name)) && !reservedFiles.containsKey(file.getAbsolutePath())) {
                ReservedFile reserved = new ReservedFile(file.getAbsolutePath(), token);
                reservedFiles.put(file.getAbsolutePath(), reserved);
                LogWrapper.log(log, Level.DEBUG, token + " reserved " + file.getName());
                return reserved;
            }
        }
        return null;
    }

    /** Reservations of a token, or all of them for a null token. */
    public synchronized Collection<ReservedFile> getReservedFiles(String token) {
        List<ReservedFile> result = new ArrayList<>();
        for (ReservedFile file : reservedFiles.values()) {
            if (null == token || token.equals(file.getToken())) result.add(file);
        }
        return result;
    }

    public synchronized Collection<SentFile> getSentFiles(String token) {
        List<SentFile> result = new ArrayList<>();
        for (SentFile file : sentFiles) {
            if (token.equals(file.getToken())) result.add(file);
        }
        return result;
    }

    public synchronized Collection<ReceivedFile> getReceivedFiles(String token) {
        List<ReceivedFile> result = new ArrayList<>();
        for (ReceivedFile file : receivedFiles) {
            if (token.equals(file.getToken())) result.add(file);
        }
        return result;
    }

    public synchronized void registerSentFile(SentFile sentFile) {
        sentFiles.add(sentFile);
    }

    public synchronized void registerReceivedFile(ReceivedFile receivedFile) {
        receivedFiles.add(receivedFile);
    }

    /**
     * Drops the reservation and moves the file into dir under its own name. The lock stays held
     * until the caller releases the file.
     */
    public synchronized void remReservedFileAndMove(ReservedFile file, String dir) throws IOException {
        reservedFiles.remove(file.getAbsolutePath());
        Files.move(file.toPath(), Paths.get(dir, file.getName()), StandardCopyOption.REPLACE_EXISTING);
        LogWrapper.log(log, Level.DEBUG, "moved " + file.getName() + " to " + dir);
    }
}
