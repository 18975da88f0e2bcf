package org.evsazo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.Init;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.XenolitasToken;
import org.evsazo.transport.DpsScheduler;
import org.evsazo.transport.HttpTransport;
import org.evsazo.transport.HttpsTransport;
import org.evsazo.transport.LitasDpsTransport;
import org.evsazo.transport.NeoLitasDpsTransport;
import org.evsazo.transport.TakoDpsTransport;
import org.evsazo.xml.XmlHelper;
import org.cacheonix.Cacheonix;
import org.eclipse.jetty.ee8.nested.ErrorHandler;
import org.eclipse.jetty.ee8.nested.ServletConstraint;
import org.eclipse.jetty.ee8.nested.SessionHandler;
import org.eclipse.jetty.ee8.security.ConstraintMapping;
import org.eclipse.jetty.ee8.security.ConstraintSecurityHandler;
import org.eclipse.jetty.ee8.security.SecurityHandler;
import org.eclipse.jetty.ee8.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.ee8.servlets.CrossOriginFilter;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class Launcher {

  private static Logger log = LoggerFactory.getLogger(Launcher.class);

  /** Jetty server instance. Declared at class level so shutdown paths can reach it. */
  private static volatile Server embeddedServer = null;

  /** Cacheonix instance. Captured so shutdown paths can close the cache. */
  private static volatile Cacheonix cacheonixInstance = null;

  /** Captured {@link DpsScheduler}; closed on cleanup if it is {@link java.lang.AutoCloseable}. */
  private static volatile DpsScheduler dpsSchedulerInstance = null;

  /** Set by the parent-input watcher thread when its stdin reaches EOF or breaks. */
  private static volatile boolean parentGone = false;

  /** Test mode (first argument "test"): main returns, and the JVM stays the embedding code's. */
  private static volatile boolean testMode = false;

  /** Exit code passed to System.exit; set to a non-zero value when a failure is detected. */
  private static volatile int exitCode = 0;

  /**
   * Single-threaded shutdown guard: only the first caller actually drives Jetty stop and cleanup.
   * Prevents concurrent calls from JVM hook, stdin watcher, and main thread.
   */
  private static final AtomicBoolean SHUTDOWN_STARTED = new AtomicBoolean(false);
  private static final AtomicBoolean CLEANUP_DONE = new AtomicBoolean(false);

  /** Shutdown hook registered so a SIGTERM from the parent can trigger clean stop. */
  private static volatile Thread shutdownHook = null;

  /** Graceful-stop budget for the Jetty server (in-flight request drain). */
  private static final long SERVER_STOP_TIMEOUT_MS = 15_000L;

  /** Graceful-stop budget for the HTTP worker pool. */
  private static final long POOL_STOP_TIMEOUT_MS = 5_000L;

  /** Time after a shutdown request before the watchdog forces halt. */
  private static final long SHUTDOWN_HARD_LIMIT_MS = 30_000L;

  /** Used during startup, before the Server has started: fail-fast duration on parent loss. */
  private static final long STARTUP_ABORT_GRACE_MS = 10_000L;

  /** POSIX-style exit code meaning "SIGTERM" - what a wrapper driving a SIGTERM would see. */
  private static final int EXIT_PARENT_GONE = 143;

  /** Generic failure exit code. */
  private static final int EXIT_FAILURE = -1;

  /** Directory in which we work */
  public static String WORK_DIR = null;

  /** ENVIRONMENT TYPES, set from the config file */
  public static enum ENVIRONMENT_TYPES {
    DEV,
    TEST,
    PROD,
    TEST3
  };

  /** Project artifact name (from package metadata) */
  public static String PROJ_NAME = null;

  /** Project artifact version (from package metadata) */
  public static String PROJ_VERSION = null;

  /** Current operational environment, can be overridden from the config file */
  public static ENVIRONMENT_TYPES ENVIRONMENT = ENVIRONMENT_TYPES.TEST;

  /** Max thread count refers to how many simultaneous connections can be accepted */
  private static int maxThreads = 100;

  /** how many threads will be pre-created */
  private static int minThreads = 50;

  /** after how much idle time a thread gets terminated */
  private static int idleTimeout = 600;

  /*
   * When on, a stdin parent listener runs, so if the agent fails, this server should die shortly
   * after as well
   */
  private static boolean heartBeat = true;


  /**
   * SYSTEM GROUP TYPES, this should be more or less static. SYSTEM group impacts:
   *
   * <p>- Certificates picked from the trust store - DPS scheduler implementation - Signing
   * certificate filter
   */
  public static enum SYSTEM_GROUP_TYPES {
    LITAS,
    NEOLITAS,
    TAKO,
    LBINDIVIDUALS
  };

  /** Should be overridden from config file, default is LITAS */
  public static SYSTEM_GROUP_TYPES SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LITAS;

  /** Builds a BASIC authentication handler for all paths, except OPTIONS requests. */
  private static final SecurityHandler basicAuth(String username, String password, String realm) {

    ServletConstraint constraint = new ServletConstraint();
    constraint.setName("BASIC");
    constraint.setRoles(new String[] {"user"});
    constraint.setAuthenticate(true);

    ConstraintMapping cm = new ConstraintMapping();
    cm.setMethodOmissions(new String[] {"OPTIONS"});
    cm.setPathSpec("/*");
    cm.setConstraint(constraint);

    ConstraintSecurityHandler security = new ConstraintSecurityHandler();
    security.setAuthenticator(new BasicAuthenticator());
    security.setRealmName(realm);
    security.setConstraintMappings(new ConstraintMapping[] {cm});

    UserStore userStore = new UserStore();
    userStore.addUser(username, new Password(password), new String[] {"user"});
    HashLoginService hashLoginService = new HashLoginService(realm);
    hashLoginService.setUserStore(userStore);

    security.setLoginService(hashLoginService);
    return security;
  }

  /** Embedded Jetty stop: requests a shutdown with exit code 0. */
  public static void stop(String[] args) throws Exception {
    requestShutdown(0);
  }

  /**
   * Single entry point for stopping the server. Idempotent: only the first caller runs the actual
   * shutdown; subsequent callers exit early. Caller controls the exit code that will ultimately be
   * passed to {@code Runtime.halt} / {@code System.exit}.
   */
  private static void requestShutdown(int code) {
    if (!SHUTDOWN_STARTED.compareAndSet(false, true)) {
      LogWrapper.log(log, Level.DEBUG, "Concurrent shutdown request ignored");
      return;
    }
    exitCode = code;
    // Only a process that exits after the stop is halted if it hangs; test mode does not exit
    if (!testMode) armHaltWatchdog(SHUTDOWN_HARD_LIMIT_MS, code, "server stop");
    Server server = embeddedServer;
    if (null == server) {
      LogWrapper.log(log, Level.INFO, "Shutdown requested before the server was created");
      return;
    }
    if (server.isStopped() && !server.isStarted() && !server.isStarting()) {
      LogWrapper.log(log, Level.INFO, "Server was never started, nothing to stop");
      return;
    }
    try {
      LogWrapper.log(log, Level.INFO, "Stopping server (exit code {})", code);
      server.stop();
      LogWrapper.log(log, Level.INFO, "Server stopped");
      // In test mode main has returned, so its cleanup does not run
      if (testMode) cleanup();
    } catch (Exception e) {
      LogWrapper.logException(log, e);
      exitCode = EXIT_FAILURE;
    }
  }

  /** Triggers a stop only if no one else already started one. */
  private static void ensureStopped(int code) {
    if (SHUTDOWN_STARTED.get()) {
      return;
    }
    requestShutdown(code);
  }

  /**
   * Close Cacheonix and Dps scheduler. Guarded so calling this more than once is a no-op beyond the
   * first invocation.
   */
  private static void cleanup() {
    if (!CLEANUP_DONE.compareAndSet(false, true)) {
      return;
    }
    DpsScheduler scheduler = dpsSchedulerInstance;
    if (scheduler instanceof AutoCloseable) {
      try {
        ((AutoCloseable) scheduler).close();
      } catch (Exception e) {
        LogWrapper.logException(log, e);
      }
    }
    Cacheonix cacheonix = cacheonixInstance;
    if (null != cacheonix) {
      try {
        cacheonix.shutdown();
      } catch (Exception e) {
        LogWrapper.logException(log, e);
      }
    }
  }

  /**
   * Arms a daemon watchdog that halts the JVM with the given code after a grace period. Used to
   * guarantee liveness: if any later shutdown step hangs, this watchdog ensures the JVM eventually
   * exits. Intentionally a daemon thread: it must never prevent JVM exit.
   */
  private static void armHaltWatchdog(long graceMs, int code, String stage) {
    Thread watchdog =
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(graceMs);
                } catch (InterruptedException ignored) {
                  Thread.currentThread().interrupt();
                  return;
                }
                LogWrapper.log(
                    log,
                    Level.ERROR,
                    "Shutdown grace expired during <" + stage + ">, halting JVM");
                Runtime.getRuntime().halt(code);
              }
            },
            "halt-watchdog");
    watchdog.setDaemon(true);
    watchdog.start();
  }

  /**
   * Called by the parent-input watcher when it observes EOF or a broken pipe on stdin, meaning the
   * launching process has gone away. Behavior depends on whether the Server has finished starting:
   *
   * <ul>
   *   <li>After start: clean Jetty stop with exit code {@link #EXIT_PARENT_GONE}.
   *   <li>Before start: best-effort hint; Jetty cannot yet be stopped cleanly, so a watchdog halts
   *       the JVM after a short grace window.
   * </ul>
   */
  private static void onParentGone(String reason) {
    parentGone = true;
    Server server = embeddedServer;
    if (null != server && server.isStarted()) {
      LogWrapper.log(log, Level.ERROR, "Parent process has terminated (" + reason + "). Shutting down...");
      requestShutdown(EXIT_PARENT_GONE);
      return;
    }
    LogWrapper.log(
        log,
        Level.ERROR,
        "Parent process has terminated during startup (" + reason + "). Aborting startup...");
    armHaltWatchdog(STARTUP_ABORT_GRACE_MS, EXIT_PARENT_GONE, "startup abort");
  }

  /**
   * Checkpoint used during the blocking startup phase. If the parent has disappeared while we were
   * loading certs, initializing crypto, etc., abort before binding the port. In the normal case
   * nothing happens and startup continues.
   */
  private static void abortIfParentGone(String stage) {
    if (parentGone) {
      throw new IllegalStateException("Parent terminated during startup at: " + stage);
    }
  }

  /**
   * Daemon thread parked on {@code System.in} right after startup. The parent holds the write end
   * of the pipe open for its whole lifetime, so {@link java.io.InputStream#read(byte[])} blocks. If
   * the parent dies, the read returns {@code -1} (EOF) or throws {@link IOException}; either result
   * triggers {@link #onParentGone(String)}.
   */
  private static class StdinListenerThread extends Thread {
    StdinListenerThread() {
      super("parent-stdin-watcher");
    }

    @Override
    public void run() {
      // Discard any bytes the wrapper may emit. We do not treat their
      // content as protocol. We only use their absence: EOF, closed pipe, or
      // a broken stream all mean the parent is really gone.
      byte[] buffer = new byte[8192];
      try {
        while (System.in.read(buffer) != -1) {
          // keep draining
        }
        onParentGone("stdin EOF");
      } catch (IOException e) {
        onParentGone("stdin pipe broken: " + e.getMessage());
      }
    }
  }

  /**
   * Parse an IANA/Java zone id from config, converting DateTimeException into IllegalArgumentException so startup
   * failures are reported with a useful key/value message.
   */
  private static ZoneId parseZone(String key, String value) {
    try {
      return ZoneId.of(value);
    } catch (DateTimeException e) {
      throw new IllegalArgumentException("Invalid " + key + " <" + value + ">", e);
    }
  }

  public static void main(String[] args)
      throws IOException,
          InterruptedException,
          XPathExpressionException,
          NoSuchMethodException,
          IllegalAccessException,
          InvocationTargetException,
          ClassNotFoundException,
          InstantiationException,
          SAXException,
          ParserConfigurationException,
          MarshalException,
          XMLSignatureException,
          XAdES4jException,
          ParseException,
          GeneralSecurityException {

    /*
     * The first argument selects test mode
     */
    testMode = args.length > 0 && args[0].equals("test");

    if (null == WORK_DIR) WORK_DIR = new File(".").getCanonicalPath();

    try {

      /* Package is needed for impl version and title */
      Package aPackage = Launcher.class.getPackage();

      PROJ_NAME = aPackage.getImplementationTitle();
      PROJ_VERSION = aPackage.getImplementationVersion();

      /*
       * Set std{out|err} to PrintStreams with explicit UTF-8 charset
       */
      System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8.toString()));
      System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8.toString()));

      if (args.length > 0) {
        ConsoleServlet.setApiToken(args[0]);
        ConsoleServlet.SERVICE = args[0].equals("service");
      } else throw new IllegalStateException("Unspecified mode of operation");

      /*
       * First argument is how we run the server. Second argument is config file location. Third
       * argument sets the LOG level
       */
      if (args.length > 2) LogWrapper.setLogLevel(LogWrapper.strToLevel(args[2]));

      LogWrapper.log(log, Level.INFO, "Setting up default authentificator for proxy operations");
      Authenticator.setDefault(new Authenticator() {
          @Override
          protected PasswordAuthentication getPasswordAuthentication() {
              if (getRequestorType() == Authenticator.RequestorType.PROXY) {
                  String proxyUser = System.getenv("PROXY_USERNAME");
                  String proxyPass = System.getenv("PROXY_PASSWORD");
                  LogWrapper.log(log, Level.DEBUG, "Providing proxy credentials for user: " + proxyUser);
                  return new PasswordAuthentication(
                          proxyUser,
                          proxyPass != null ? proxyPass.toCharArray() : new char[0]);
              }
              return null;
          }
      });

      String version = System.getProperty("java.version");
      System.out.println("java version: " + version);
      String vendor = System.getProperty("java.vendor");
      System.out.println("java Vendor: " + vendor);
      String vm = System.getProperty("java.vm.name");
      System.out.println("java vm name: " + vm);

      LogWrapper.log(log, Level.INFO, "Server starting...");
      if (args.length > 1) {
        CryptoCore.SERVER_CONF
            = args[1].replace('\\', File.separatorChar).replace('/', File.separatorChar);
        LogWrapper.log(log, Level.INFO, "Configuration file: " + CryptoCore.SERVER_CONF);
      }

      /*
       * Disallow XSLT transforms, MD5 based algorithms and other unsafe XML signature features
       */
      Security
          .setProperty(
              "jdk.xml.dsig.secureValidationPolicy",
              "disallowAlg http://www.w3.org/TR/1999/REC-xslt-19991116,"
                  + "disallowAlg http://www.w3.org/2001/04/xmldsig-more#rsa-md5,"
                  + "disallowAlg http://www.w3.org/2001/04/xmldsig-more#hmac-md5,"
                  + "disallowAlg http://www.w3.org/2001/04/xmldsig-more#md5,"
                  + "maxTransforms 5," + "maxReferences 30,"
                  + "disallowReferenceUriSchemes file http https," + "minKeySize RSA 1024,"
                  + "minKeySize DSA 1024," + "minKeySize EC 224," + "noDuplicateIds,"
                  + "noRetrievalMethodLoops");

      org.apache.xml.security.Init.init();

      LogWrapper.log(log, Level.INFO, "Working Directory: " + WORK_DIR);
      CertTrustStore.TRUSTED_CA_KEY_STORE_PATH =
          Paths.get(WORK_DIR, "cfgFiles", "litasCertificateChain.truestore").toString();
      CertTrustStore.DEFAULT_CERT_STORE_PATH = Paths.get(WORK_DIR, "certStore").toString();

      /*
       * Variables to store config
       */
      String configLocation = CryptoCore.SERVER_CONF;
      File configFile = new File(configLocation);
      if (!configFile.exists())
        throw new IllegalStateException("Unable to locate configuration file at " + configLocation);

      try (FileInputStream fis = new FileInputStream(configFile)) {
        try (BufferedReader br =
            new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))) {
          String l;
          while ((l = br.readLine()) != null) {
            /*
             * Each line should be splitable at this point
             */
            int eq = l.indexOf('=');
            if (eq >= 0) {
              String left = l.substring(0, eq);
              String right = l.substring(eq + 1);
              /*
               * Compare against known config parts
               */
              if (0 == left.compareToIgnoreCase("type")) {
                if (0 == right.compareToIgnoreCase("PKCS11"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.PKCS11;
                else if (0 == right.compareToIgnoreCase("DEMO"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.DEMO;
                else if (0 == right.compareToIgnoreCase("DEMO-PSS"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.DEMO_PSS;
                else if (0 == right.compareToIgnoreCase("TEST"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.TEST;
                else if (0 == right.compareToIgnoreCase("PKCS12"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.PKCS12;
                else if (0 == right.compareToIgnoreCase("MSCAPI"))
                  CryptoCore.PROVIDER_TYPE = CryptoCore.PROVIDER_TYPES.SunMSCAPI;
                else throw new IllegalStateException("Invalid provider type: " + right);
              } else if (0 == left.compareToIgnoreCase("demo_sn"))
                CryptoCore.DEMO_SN = new BigInteger(right, 16);
              else if (0 == left.compareToIgnoreCase("demo_subj")) CryptoCore.DEMO_SUBJ = right;
              else if (0 == left.compareToIgnoreCase("library")) CryptoCore.PKCS11_DLL = right;
              else if (0 == left.compareToIgnoreCase("slot")) {
                if (!right.isEmpty())
                  CryptoCore.PKCS11_SLOT = Long.parseUnsignedLong(right);
                else LogWrapper.log(log, Level.INFO, "Slot value is not provided");
              } else if (0 == left.compareToIgnoreCase("use_slot_index")) {
                if (!right.isEmpty())
                  CryptoCore.PKCS11_USE_SLOT_INDEX = (0 == right.compareToIgnoreCase("on"));
                else LogWrapper.log(log, Level.INFO, "Slot value is not provided");
              } else if (0 == left.compareToIgnoreCase("alias")) {
                if (!right.isEmpty())
                  CryptoCore.ETOKEN_ALIAS = right;
                else LogWrapper.log(log, Level.INFO, "Alias value is not provided");
              } else if (0 == left.compareToIgnoreCase("name")) CryptoCore.ETOKEN = right;
              else if (0 == left.compareToIgnoreCase("pin")) CryptoCore.ETOKEN_PASS = right;
              else if (0 == left.compareToIgnoreCase("signing"))
                CryptoCore.WITH_SIGNING = (0 == right.compareToIgnoreCase("on"));
              else if (0 == left.compareToIgnoreCase("tsa_url")) {
                if (!right.isEmpty()) CryptoCore.TSA_URL = right;
              } else if (0 == left.compareToIgnoreCase("signing_cert")) {
                if (!right.isEmpty()) CryptoCore.signCertPath = right;
              } else if (0 == left.compareToIgnoreCase("disabled_mechanisms")) {
                if (!right.isEmpty()) CryptoCore.disabledMechanisms = right;
                else CryptoCore.disabledMechanisms = null;
              } else if (0 == left.compareToIgnoreCase("pki_url")) {
                if (!right.isEmpty()) CertTrustStore.PKI_DOMAIN = right;
              } else if (0 == left.compareToIgnoreCase("server_timezone"))
                // Server time zone
                SignCryptoCore.SERVER_ZONE = parseZone(left, right);
              else if (0 == left.compareToIgnoreCase("signing_timezone"))
                // Time zone used for signing
                SignCryptoCore.SIGNING_ZONE = parseZone(left, right);
              else if (0 == left.compareToIgnoreCase("exclude_crl_url_list")) {
                if (!right.isEmpty())
                  CertTrustStore.CRL_EXCLUDE_LIST = Arrays.asList(StringUtils.split(right, ","));
              } else if (0 == left.compareToIgnoreCase("ca_keystore")) {
                if (!right.isEmpty()) CertTrustStore.TRUSTED_CA_KEY_STORE_PATH = right;
              } else if (0 == left.compareToIgnoreCase("ca_keystore_pass")) {
                if (!right.isEmpty()) CertTrustStore.TRUSTED_CA_KEY_STORE_PASSWORD = right;
              } else if (0 == left.compareToIgnoreCase("cert_store")) {
                if (!right.isEmpty()) CertTrustStore.DEFAULT_CERT_STORE_PATH = right;
              } else if (0 == left.compareToIgnoreCase("cache_enabled"))
                HttpTransport.cache_enabled = !right.isEmpty() && (0 == right.compareToIgnoreCase("on"));
              else if (0 == left.compareToIgnoreCase("environment")) {
                if (0 == right.compareToIgnoreCase("DEV"))
                  ENVIRONMENT = ENVIRONMENT_TYPES.DEV;
                else if (0 == right.compareToIgnoreCase("TEST"))
                  ENVIRONMENT = ENVIRONMENT_TYPES.TEST;
                else if (0 == right.compareToIgnoreCase("PROD"))
                  ENVIRONMENT = ENVIRONMENT_TYPES.PROD;
                else if (0 == right.compareToIgnoreCase("TEST3"))
                  ENVIRONMENT = ENVIRONMENT_TYPES.TEST3;
                else throw new IllegalStateException("Invalid enviroment type: " + right);
              } else if (0 == left.compareToIgnoreCase("sysgroup")) {
                if (0 == right.compareToIgnoreCase("LITAS"))
                  SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LITAS;
                else if (0 == right.compareToIgnoreCase("NEOLITAS"))
                  SYSTEM_GROUP = SYSTEM_GROUP_TYPES.NEOLITAS;
                else if (0 == right.compareToIgnoreCase("TAKO"))
                  SYSTEM_GROUP = SYSTEM_GROUP_TYPES.TAKO;
                else if (0 == right.compareToIgnoreCase("LBINDIVIDUALS"))
                  SYSTEM_GROUP = SYSTEM_GROUP_TYPES.LBINDIVIDUALS;
                else throw new IllegalStateException("Invalid system group: " + right);
              } else if (0 == left.compareToIgnoreCase("dps_url"))
                DpsScheduler.DPS_BASE_URL = right;
              else if (0 == left.compareToIgnoreCase("dps_config_url"))
                DpsScheduler.DPS_CONFIG_URL = right;
              else if (0 == left.compareToIgnoreCase("use_dps_time"))
                DpsScheduler.USE_DPS_TIME = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("identity_url"))
                XenolitasToken.IDENTITY_SERVER = right;
              else if (0 == left.compareToIgnoreCase("identity_user"))
                XenolitasToken.IDENTITY_SERVER_USER = right;
              else if (0 == left.compareToIgnoreCase("identity_pass"))
                XenolitasToken.IDENTITY_SERVER_PASS = right;
              else if (0 == left.compareToIgnoreCase("bind_address"))
                ConsoleServlet.BIND_ADDRESS = right;
              else if (0 == left.compareToIgnoreCase("port"))
                ConsoleServlet.PORT = Integer.parseInt(right);
              else if (0 == left.compareToIgnoreCase("threads_max"))
                maxThreads = Integer.parseInt(right);
              else if (0 == left.compareToIgnoreCase("threads_min"))
                minThreads = Integer.parseInt(right);
              else if (0 == left.compareToIgnoreCase("threads_idle_timeout"))
                idleTimeout = Integer.parseInt(right);
              else if (0 == left.compareToIgnoreCase("security"))
                ConsoleServlet.SECURITY = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("basic_auth_user"))
                ConsoleServlet.BASIC_AUTH_USER = right;
              else if (0 == left.compareToIgnoreCase("basic_auth_pass"))
                ConsoleServlet.BASIC_AUTH_PASS = right;
              else if (0 == left.compareToIgnoreCase("schedule"))
                ConsoleServlet.SCHEDULE = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("schedule_start"))
                ConsoleServlet.SCHEDULE_START = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("validate"))
                ConsoleServlet.VALIDATE = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("secure_validation"))
                ConsoleServlet.SECURE_VALIDATION = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("verify_produced_signature"))
                HttpsTransport.VERIFY_PRODUCED_SIGNATURE = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("heart_beat"))
                heartBeat = 0 == right.compareToIgnoreCase("on");
              else if (0 == left.compareToIgnoreCase("show_on_startup")) {
                // Accepted but ignored
              } else LogWrapper.log(log, Level.WARN, "Unknown config line: " + l);
            } else {
              LogWrapper.log(log, Level.ERROR, "Invalid config line: " + l);
            }
          }
        }
      }

      if (!heartBeat || ConsoleServlet.SERVICE || testMode) {
        // testMode always skip watcher
      } else {
        LogWrapper.log(log, Level.INFO, "Binding to parent input...");
        StdinListenerThread stdinthread = new StdinListenerThread();
        stdinthread.setDaemon(true);
        stdinthread.start();
      }

      if (HttpTransport.cache_enabled) {
        /*
         * Clean up cached certificates
         */
        LogWrapper.log(log, Level.INFO, "Cleaning cert/crl cache...");
        File cachedDir = new File(Paths.get(CertTrustStore.DEFAULT_CERT_STORE_PATH, "cached").toString());
        if (!cachedDir.exists())
          throw new IllegalStateException("Invalid cached certificate directory");
        File[] cached = cachedDir.listFiles();
        for (File file : cached) {
          /*
           * NB! Directory must remain and only files should be purged
           */
          if (!file.isDirectory() && !file.getName().equals("cached-storage"))
            Files.delete(file.toPath());
        }
      }

      /* Startup aborts cleanly if the agent already vanished. */
      abortIfParentGone("cache cleanup");

      /*
       * Trust store load and crypto provider init are each followed by an abort checkpoint so
       * startup does not continue after the agent has vanished.
       */
      CertTrustStore trustStore =
          new CertTrustStore() {
            @Override
            protected void loadAndCheckCertificate(X509Certificate foundCert) {
              // We will check required certificate
              if (SYSTEM_GROUP_TYPES.LITAS == SYSTEM_GROUP
                  || SYSTEM_GROUP_TYPES.NEOLITAS == SYSTEM_GROUP) {
                if ((ENVIRONMENT_TYPES.DEV == ENVIRONMENT
                        && foundCert.getSerialNumber().toString(16).equals("499b66760000000000f5"))
                    ||
                    // Staging
                    (ENVIRONMENT_TYPES.TEST == ENVIRONMENT
                        && foundCert.getSerialNumber().toString(16).equals("499b66760000000000f5"))
                    ||
                    // Production
                    (ENVIRONMENT_TYPES.PROD == ENVIRONMENT
                        && foundCert.getSerialNumber().toString(16).equals("5011d8dc0000000002b1"))) {
                  verifyCert = foundCert;
                }
                // Collect timestamping certificates
                if (foundCert.getSerialNumber().toString(16).equals("330e4169000000000008")
                    || foundCert.getSerialNumber().toString(16).equals("499bf0a50000000000f6")
                    || foundCert.getSerialNumber().toString(16).equals("67a77925000000000026")
                    || foundCert.getSerialNumber().toString(16).equals("50113c9c0000000002b0")
                    || foundCert
                        .getSerialNumber()
                        .toString(16)
                        .equals("740000000b701abaf4c31ac53a00000000000b"))
                  timeStampCerts.add(foundCert);
              }
            }
          };
      abortIfParentGone("trust store load");

      SignCryptoCore core =
          new SignCryptoCore() {
            @Override
            protected boolean checkSignCertOrAlias(X509Certificate cert, String alias)
                throws KeyStoreException {
              return (
              /* If no alias is specified, LITAS, NEOLITAS, TAKO */
              null == ETOKEN_ALIAS
                  && Arrays.asList(
                          new SYSTEM_GROUP_TYPES[] {
                            SYSTEM_GROUP_TYPES.LITAS,
                            SYSTEM_GROUP_TYPES.NEOLITAS,
                            SYSTEM_GROUP_TYPES.TAKO
                          })
                      .contains(SYSTEM_GROUP)
                  && trustStore.certificateIssuedByTrustedCA(cert)) ||
              /* If no alias is specified, LBINDIVIDUALS group */
              (null == ETOKEN_ALIAS
                  && SYSTEM_GROUP_TYPES.LBINDIVIDUALS == SYSTEM_GROUP
                  && alias.startsWith("lp-"));
            }
          };
      abortIfParentGone("crypto provider init");

      HttpsTransport httpsTransport = new HttpsTransport(core, trustStore);

      ConsoleServlet.setHttpsTransport(httpsTransport);

      /*
       * Default properties should always be set.
       */
      if (null == XenolitasToken.IDENTITY_SERVER) {
        if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT)
          XenolitasToken.IDENTITY_SERVER = "http://dev.portal.example/idsvc";
        // Staging
        else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT)
          XenolitasToken.IDENTITY_SERVER = "https://staging.portal.example/idsvc";
        // Production
        else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT)
          XenolitasToken.IDENTITY_SERVER = "https://prod.portal.example/idsvc";
        else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT)
          XenolitasToken.IDENTITY_SERVER = "http://test3.portal.example/idsvc";
      }
      /*
       * If the Dps config URL was not provided in configuration, set up the default one
       */
      if (null == DpsScheduler.DPS_CONFIG_URL) {
        if (SYSTEM_GROUP == SYSTEM_GROUP_TYPES.TAKO) {
          if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "http://dev.portal.example/t2bu";
          // Staging
          else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "https://staging.portal.example/t2bu";
          // Production
          else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "https://prod.portal.example/t2bu";
          else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "http://test3.portal.example/t2bu";
        } else {
          // This applies to all other system groups
          if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "http://dev.portal.example";
          // Staging
          else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "https://staging.portal.example";
          // Production
          else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "https://prod.portal.example";
          else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT)
            DpsScheduler.DPS_CONFIG_URL = "http://test3.portal.example";
        }
      }
      if (null == DpsScheduler.DPS_BASE_URL) {
        switch (SYSTEM_GROUP) {
          case TAKO:
            {
              if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "http://dev.portal.example/t2bu";
              // Staging
              else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "https://staging.portal.example/t2bu";
              // Production
              else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "https://prod.portal.example/t2bu";
              else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "http://test3.portal.example/t2bu";
              break;
            }
          case LITAS:
          case NEOLITAS:
            {
              // This applies to both litas and neolitas
              if (ENVIRONMENT_TYPES.DEV == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "http://dev.portal.example";
              // Staging
              else if (ENVIRONMENT_TYPES.TEST == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "https://staging.portal.example";
              // Production
              else if (ENVIRONMENT_TYPES.PROD == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "https://prod.portal.example";
              else if (ENVIRONMENT_TYPES.TEST3 == ENVIRONMENT)
                DpsScheduler.DPS_BASE_URL = "http://test3.portal.example";
              break;
            }
          default:
            {
              break;
            }
        }
      } // END IF
      if (ConsoleServlet.SCHEDULE) {
        if (null == DpsScheduler.DPS_BASE_URL)
          throw new IllegalStateException("Unable to configure Dps scheduler Base Url");
        if (!(CryptoCore.WITH_SIGNING)) {
          LogWrapper.log(log, Level.ERROR, "Schedule is not possible without signing");
          ConsoleServlet.SCHEDULE = false;
        }
      } /* END IF */

      DpsScheduler dpsScheduler = null;
      switch (SYSTEM_GROUP) {
        case LITAS:
          dpsScheduler = new LitasDpsTransport(httpsTransport);
          break;
        case NEOLITAS:
          dpsScheduler = new NeoLitasDpsTransport(httpsTransport);
          break;
        case TAKO:
          dpsScheduler = new TakoDpsTransport(httpsTransport);
          break;
        case LBINDIVIDUALS:
          LogWrapper.log(log, Level.WARN, "No Dps Scheduler for LBINDIVIDUALS");
          break;
        default:
          throw new IllegalStateException("Invalid system group");
      }
      dpsSchedulerInstance = dpsScheduler;
      ConsoleServlet.setDpsScheduler(dpsScheduler);

      abortIfParentGone("dps scheduler init");

      // Define HTTP worker pool and shutdown budget
      QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout);
      threadPool.setStopTimeout(POOL_STOP_TIMEOUT_MS);
      Server server = new Server(threadPool);

      // Bind explicitly to the declared endpoint
      List<InetSocketAddress> addresses =
          Arrays.asList(
              InetSocketAddress.createUnresolved(ConsoleServlet.BIND_ADDRESS, ConsoleServlet.PORT));
      List<Connector> connectors = new ArrayList<>(addresses.size());
      for (InetSocketAddress address : addresses) {
        /*
         * Here we create a server connector
         */
        ServerConnector serverConnector = new ServerConnector(server);
        serverConnector.setReuseAddress(true);
        /*
         * If a host is specified (that is not null) set it on the connector
         */
        if (address.getAddress() != null) {
          /*
           * A wildcard address leaves the host unset, so the connector binds to all interfaces
           */
          if (!address.getAddress().isAnyLocalAddress()) {
            LogWrapper.log(log, Level.INFO, "Binding API server address: {}",
                    address.getAddress().getHostAddress());
            serverConnector.setHost(address.getAddress().getHostAddress());
          }
          /*
           * If a host string is supplied, use that
           */
        } else if (address.getHostString() != null) {
          LogWrapper.log(log, Level.INFO, "Binding API server address name: {}", address.getHostString());
          serverConnector.setHost(address.getHostString());
        }
        LogWrapper.log(log, Level.INFO, "Binding API server port: {}", address.getPort());
        serverConnector.setPort(address.getPort());

        connectors.add(serverConnector);
      } /* END FOR */

      /*
       * Hide the Jetty version and send a custom Server response header
       */
      for (Connector connector : connectors) {
        for (ConnectionFactory connectionFactory : connector.getConnectionFactories()) {
          if (connectionFactory instanceof HttpConnectionFactory) {
            HttpConfiguration httpConfig =
                ((HttpConnectionFactory) connectionFactory).getHttpConfiguration();
            httpConfig.setSendServerVersion(false);
            httpConfig.addCustomizer(
                new HttpConfiguration.Customizer() {
                  @Override
                  public Request customize(Request request, HttpFields.Mutable responseHeaders) {
                    responseHeaders.put("Server", PROJ_NAME + ", " + PROJ_VERSION);
                    return request;
                  }
                });
          }
        }
      }

      // and now set the server connectors
      server.setConnectors(connectors.toArray(new Connector[connectors.size()]));

      // Do not use Jetty shutdown hook: shutdown is driven by our own hook
      server.setStopAtShutdown(false);
      // Upper bound on Jetty graceful stop (drains in-flight requests up to this point)
      server.setStopTimeout(SERVER_STOP_TIMEOUT_MS);

      ServletContextHandler contextHandler = new ServletContextHandler(null, "/", true, false);

      StatisticsHandler gracefulHandler = new StatisticsHandler();
      gracefulHandler.setHandler(contextHandler);
      server.setHandler(gracefulHandler);

      contextHandler.setErrorHandler(
          new ErrorHandler() {
            @Override
            protected void generateAcceptableResponse(
                org.eclipse.jetty.ee8.nested.Request baseRequest,
                HttpServletRequest request,
                HttpServletResponse response,
                int code,
                String message,
                String mimeType)
                throws IOException {
              /**
               * Error metadata
               */
              String msg = null != message ? message : HttpStatus.getMessage(code);
              String ipAddress = request.getRemoteAddr();
              String url = request.getRequestURL().toString();
              LogWrapper.log(
                  log,
                  Level.ERROR,
                  ipAddress
                      + " - "
                      + code
                      + " - "
                      + msg
                      + " - "
                      + request.getMethod()
                      + " URL <"
                      + url
                      + ">");
              switch (mimeType) {
                case "text/json":
                case "application/json":
                  {
                    baseRequest.setHandled(true);
                    response.setContentType(mimeType);
                    response.setStatus(code);
                    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                    Map<String, Object> root = new HashMap<>();
                    root.put("success", false);
                    root.put("code", code);
                    root.put("message", msg);
                    response.getWriter().print(XmlHelper.toJson(root));
                    break;
                  }
                default:
                  {
                    super.generateAcceptableResponse(
                        baseRequest, request, response, code, message, mimeType);
                    break;
                  }
              }
            }
          });

      // Attach a session handler to the context
      SessionHandler sessions = new SessionHandler();
      contextHandler.setSessionHandler(sessions);

      if (ConsoleServlet.SECURITY) {
        LogWrapper.log(log, Level.INFO, "This Server is using basic authentication");
        contextHandler.setSecurityHandler(
            basicAuth(
                ConsoleServlet.BASIC_AUTH_USER,
                ConsoleServlet.BASIC_AUTH_PASS,
                PROJ_NAME + ", " + PROJ_VERSION));
      }

      ServletHolder consoleHolder = new ServletHolder(new ConsoleServlet());

      contextHandler.addServlet(consoleHolder, "/*");

      /*
       * Add CORS filter, because... ajax
       */
      FilterHolder corsFilterHolder =
          contextHandler.addFilter(CrossOriginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      corsFilterHolder.setInitParameter("allowedOrigins", "file://*");
      corsFilterHolder.setInitParameter(
          "allowedHeaders",
          "Content-Type,Authorization,X-Requested-With,Content-Length,Accept,Origin");
      corsFilterHolder.setInitParameter("allowedMethods", "GET,PUT,POST,HEAD,DELETE,OPTIONS");
      corsFilterHolder.setInitParameter("allowCredentials", "true");

      cacheonixInstance = Cacheonix.getInstance();

      /*
       * Expose server to the class so stop paths can reach it
       */
      embeddedServer = server;

      if (!testMode) {
        /* Install a shutdown hook so SIGINT/SIGTERM trigger a clean stop */
        shutdownHook =
            new Thread("jvm-shutdown-hook") {
              @Override
              public void run() {
                /*
                 * Stop the Server if no stop has started yet, then clean up
                 */
                ensureStopped(EXIT_PARENT_GONE);
                cleanup();
              }
            };
        Runtime.getRuntime().addShutdownHook(shutdownHook);
      }

      abortIfParentGone("server start");

      server.start();

      LogWrapper.log(
          log,
          Level.INFO,
          "Server is listening on address: "
              + ConsoleServlet.BIND_ADDRESS
              + " and port: "
              + ConsoleServlet.PORT);

      /*
       * A parent death during startup already set parentGone. Now that the Server exists, perform
       * the real shutdown. No-op if a shutdown has already started.
       */
      if (parentGone) requestShutdown(EXIT_PARENT_GONE);

      if (testMode) {
        LogWrapper.log(log, Level.INFO, "Test Environment Server");
      } else {
        /* Service mode */
        if (ConsoleServlet.SERVICE) ConsoleServlet.initialize();

        /* Join */
        server.join();
        LogWrapper.log(log, Level.INFO, "Server join returned");
      }

    } catch (InterruptedException e) {

      LogWrapper.log(log, Level.WARN, "Interrupted!", e);

      // Preserve a non-zero code and restore the interrupt flag.
      exitCode = EXIT_PARENT_GONE;
      Thread.currentThread().interrupt();

    } catch (Exception e) {

      LogWrapper.logException(log, e);
      LogWrapper.log(log, Level.INFO, "Server launch failed, terminating...");

      exitCode = EXIT_FAILURE;

    } catch (Throwable t) {

      LogWrapper.logException(log, t);
      /* Throwable branch does not log "terminating..." - it falls through to finally */
      exitCode = EXIT_FAILURE;

    } finally {

      if (!testMode) {

        ensureStopped(exitCode);

        cleanup();

        Thread hook = shutdownHook;
        if (null != hook) {
          try {
            Runtime.getRuntime().removeShutdownHook(hook);
          } catch (IllegalStateException ignored) {
            // JVM is already shutting down; the hook deregistration is irrelevant
          }
        }

        if (0 != exitCode) {
          /* Short pause before exiting with an error */
          LogWrapper.log(log, Level.ERROR, "Terminating with exit code " + exitCode);
          try {
            Thread.sleep(2000L);
          } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
          }
        } else {
          LogWrapper.log(log, Level.INFO, "Server terminated");
        }

        System.exit(exitCode);
      }
    }
    /* Only test mode gets here: a failed launch is not a normal return */
    if (0 != exitCode) throw new IllegalStateException("Server launch failed, see the log");
  }
}
