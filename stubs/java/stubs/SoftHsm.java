/*
 * Stand-in for a hardware signing token: two SoftHSM2 tokens (Debian packages softhsm2 and opensc)
 * inside the stub world, with the same PIN. Their token folder and softhsm2.conf live in the world
 * dir; the world's `signer` key and certificate are loaded with pkcs11-tool under CKA_ID 01 and
 * label "signer" onto the token of the second slot, so the first slot holds no key, and signer.cer
 * is written for the service's signing_cert= setting. The service finds the token
 * through SOFTHSM2_CONF=<world>/softhsm2.conf in its environment.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

public final class SoftHsm {
    public static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String TOKEN = "evsazo";
    public static final String LABEL = "signer";

    private SoftHsm() {
    }

    /** Makes the token unless it is there already; returns the softhsm2.conf path. */
    public static Path make(StubWorld world) throws Exception {
        Path conf = world.file("softhsm2.conf");
        Path tokens = world.file("softhsm");
        if (Files.isDirectory(tokens)) return conf;
        Files.createDirectories(tokens);
        Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        KeyStore.PrivateKeyEntry signer = world.key(LABEL);
        Path key = world.file("signer.key.der");
        Files.write(key, signer.getPrivateKey().getEncoded());
        Files.write(world.file("signer.cer"), signer.getCertificate().getEncoded());
        for (int i = 0; i < 2; i++) {
            run(conf, "softhsm2-util", "--init-token", "--free", "--label", TOKEN, "--so-pin", StubWorld.PASS, "--pin", StubWorld.PASS);
        }
        for (String[] obj : new String[][] {{"privkey", key.toString()}, {"cert", world.file("signer.cer").toString()}}) {
            run(conf, "pkcs11-tool", "--module", MODULE, "--slot-index", "1", "--login", "--pin", StubWorld.PASS,
                    "--write-object", obj[1], "--type", obj[0], "--id", "01", "--label", LABEL);
        }
        Files.delete(key);
        return conf;
    }

    private static void run(Path conf, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("SOFTHSM2_CONF", conf.toString());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(Arrays.toString(cmd) + " failed: " + out);
    }
}
