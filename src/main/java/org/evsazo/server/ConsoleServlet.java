/*
 * Serves a local JSON-over-HTTP API from one servlet. GET requests go through performGet and POST
 * requests through performPost. Each applies an ordered set of URI gates (signing enabled,
 * loopback caller, scheduling enabled, then loopback caller with an Authorize header equal to the
 * static API token) and then switches on the exact request URI. The handlers work through two
 * statically injected collaborators: the HttpsTransport for signing, verification, CRL retrieval,
 * identity tokens and outgoing HTTP, and the DpsScheduler for sending, receiving and file queues.
 * setHttpsTransport, and setDpsScheduler for the scheduler endpoints, must therefore run before
 * requests arrive. Most replies are a map serialized with XmlHelper.toJson that carries a success
 * flag, and any Throwable becomes a JSON error reply holding the cause chain and stack trace.
 */
package org.evsazo.server;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.codec.binary.Hex;
import org.evsazo.Launcher;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.LimitReachedException;
import org.evsazo.transport.DpsScheduler;
import org.evsazo.transport.HttpTransport;
import org.evsazo.transport.HttpsTransport;
import org.evsazo.xml.DefaultXmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class ConsoleServlet extends HttpServlet {
  /**
   * Keys of the JSON replies. The error value is a plain string for unknown URIs and a few
   * not-found cases, and a map with a message key elsewhere; message is also read as a request key
   * by /api/event.
   */
  private static final String RESULT_ERROR_MESSAGE_TAG = "message";

  private static final String RESULT_ERROR_TAG = "error";

  /**
   * Request body keys: level is read by /api/level; endpoint, request and restype by /api/dps;
   * signed, path and date by /api/verify; token by the scheduler endpoints, which also echo it
   * back in the reply.
   */
  private static final String LEVEL_PARAM = "level";

  private static final String ENDPOINT_PARAM = "endpoint";

  private static final String REQUEST_PARAM = "request";

  private static final String RESPONSE_TYPE_PARAM = "restype";

  private static final String RESULT_SUCCESS_TAG = "success";

  private static final String RESULT_LIMIT_TAG = "limit";

  private static final String RESULT_SIGNED_TAG = "signed";

  private static final String SIGNED_PARAM = "signed";

  private static final String SIGNED_PATH_PARAM = "path";

  private static final String DATE_PARAM = "date";

  private static final String TOKEN_PARAM = "token";

  private static Logger log = LoggerFactory.getLogger(ConsoleServlet.class);

  private static final long serialVersionUID = 1L;

  /** Content type constants */
  private static final String CT_TEXT_HTML = "text/html";

  private static final String CT_APPLICATION_JSON = "application/json";

  /** HTTP request headers constants */
  private static final String REQUEST_AUTHORIZE_HEADER = "Authorize";

  /** Some text constants */
  private static final String INSUFFICIENT_REQ_ARGS = "Insufficient request arguments";

  /**
   * Public mutable settings shared by every servlet instance and read at request time, so a change
   * applies to the next request. Within this class BIND_ADDRESS and PORT are only reported by
   * /api/config.
   */
  public static String BIND_ADDRESS = "127.0.0.1";

  public static int PORT = 8080;

  /**
   * When false, the GET schedule URIs and the POST scheduler URIs answer 403 before any token
   * check is made.
   */
  public static boolean SCHEDULE = false;

  /**
   * Within this class SCHEDULE_START, SECURITY and SERVICE are only reported by /api/config.
   */
  public static boolean SCHEDULE_START = true;

  public static boolean SECURITY = false;

  public static boolean SERVICE = false;

  /**
   * When true, the /api/verify timestamp and certificate checks receive a CRL collection and the
   * reply lists those CRLs. When false they receive null, and the certificate description gets
   * crl_test false instead of crl_list.
   */
  public static boolean VALIDATE = true;

  /**
   * Within this class only reported by /api/config.
   */
  public static boolean SECURE_VALIDATION = true;

  public static String BASIC_AUTH_USER = "user";

  public static String BASIC_AUTH_PASS = "pass";

  /**
   * Single transport used by every request and by initialize; it stays null until
   * setHttpsTransport is called, and a request that reaches it before then ends in the catch-all
   * error reply.
   */
  private static HttpsTransport httpsTransport = null;

  public static void setHttpsTransport(HttpsTransport transport) {
    httpsTransport = transport;
  }

  /**
   * May stay null. In that case /api/dps answers 403 and /api/sign takes its signing time from
   * LocalDateTime.now in SignCryptoCore.SERVER_ZONE.
   */
  private static DpsScheduler dps = null;

  public static void setDpsScheduler(DpsScheduler newdps) {
    dps = newdps;
  }

  /**
   * Value the Authorize header must equal for token-gated URIs. While it is null no header can
   * match, because String.equals(null) is false, so all those URIs answer 403.
   */
  private static String apiToken = null;

  /**
   * Parses the date parameter of /api/verify. The pattern ends in a literal Z, and withZone
   * supplies UTC, so Instant.from can build an instant from text that carries no offset of its
   * own. Text in another layout throws DateTimeParseException into the catch-all reply.
   */
  private static final DateTimeFormatter UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

  /**
   * Default constructor.
   */
  public ConsoleServlet() {
    LogWrapper.log(log, Level.INFO, "Servlet created");
  }

  @Override
  public void init() throws ServletException {
    LogWrapper.log(log, Level.INFO, "Servlet initialized");
  }

  @Override
  public void destroy() {
    LogWrapper.log(log, Level.INFO, "Servlet destroyed");
  }

  /**
   * Flattens the request headers for debug logging. getHeader returns only the first value of a
   * repeated header, so any later values of the same name are dropped.
   */
  private Map<String, String> getHeadersInfo(final HttpServletRequest req) {
    Map<String, String> map = new HashMap<>();
    Enumeration<String> headerNames = req.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String key = headerNames.nextElement();
      String value = req.getHeader(key);
      map.put(key, value);
    }
    return map;
  }

  public static String getApiToken() {
    return apiToken;
  }

  public static void setApiToken(String token) {
    apiToken = token;
  }

  /**
   * Rebuilds the URL the client used, including its query. For request URL .../api and query a=1
   * the result is .../api?a=1. Without a query the URL comes back unchanged and no '?' is added.
   */
  public static String getFullURL(HttpServletRequest request) {
    StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
    String queryString = request.getQueryString();

    if (queryString == null) {
      return requestURL.toString();
    } else {
      return requestURL.append('?').append(queryString).toString();
    }
  }

  /**
   * Prepares the shared transport. initCore runs first, then either a signing round-trip test when
   * CryptoCore.WITH_SIGNING is set or a CRL fetch otherwise. It needs setHttpsTransport to have
   * run. Checked exceptions from these steps propagate; for POST /api/initialize they land in the
   * catch-all error reply.
   */
  public static void initialize()
      throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
      InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException,
      XMLSignatureException, XAdES4jException, GeneralSecurityException, TransformerException, ParseException {
    LogWrapper.log(log, Level.INFO, "Server Initializing");
    httpsTransport.initCore();
    if (CryptoCore.WITH_SIGNING) {
      httpsTransport.performSigningVerificationTest();
    } else {
      // fetch all crls
      httpsTransport.retrieveCurrentTrustCrls();
    }
  }

  /**
   * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
   */
  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // All GET work happens in performGet, which catches every Throwable, so nothing from a handler
    // reaches the container through doGet.
    performGet(request, response);
  }

  /**
   * Applies four gates in order, each answering sendError(403) and returning, so the first gate
   * that matches wins. For example, /api/identity/token/checked with signing off is refused by the
   * first gate whatever the caller's address. It then switches on getRequestURI, which excludes
   * the query string: /api?x=1 matches /api, but /api/ with a trailing slash falls to the 404
   * default.
   */
  protected void performGet(final HttpServletRequest request, final HttpServletResponse response) {
    try {
      // Reply map filled by the chosen case and serialized with XmlHelper.toJson just before that
      // case sets its status.
      Map<String, Object> root = new HashMap<String, Object>();
      String ipAddress = request.getRemoteAddr();
      String url = request.getRequestURL().toString();
      LogWrapper.log(log, Level.INFO, ipAddress + " API GET URL <" + url + ">");
      String uri = request.getRequestURI();
      LogWrapper.log(log, Level.DEBUG, "API GET HTTP <" + uri + "> Headers: " + getHeadersInfo(request));

      // Besides the local-only URIs, only / and /api skip the final token gate, so they answer
      // callers from any address without a token.
      List<String> mPublicList = new ArrayList<>();
      mPublicList.addAll(Arrays.asList("/", "/api"));

      // List of uris available only if crypto core settings are set to sign
      List<String> signUris = Arrays.asList("/api/identity/token/checked");
      // Signing gate, checked first: these URIs answer 403 whenever signing is off, whoever calls.
      if (signUris.contains(uri) && !CryptoCore.WITH_SIGNING) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // List of uris available on local calls only
      List<String> localOnlyUris = Arrays.asList("/api/identity/token", "/api/identity/token/checked");
      if (localOnlyUris.contains(uri) && !ipAddress.contentEquals("127.0.0.1") && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]")
          && !ipAddress.contentEquals("0:0:0:0:0:0:0:1")) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // List of uris available only if scheduling is enabled
      List<String> scheduleUris = Arrays.asList("/api/time", "/api/register", "/api/mainpage",
          "/api/queue", "/api/reserved", "/api/send_config",
          "/api/receive_config");
      // Scheduling gate: with SCHEDULE false these URIs answer 403 before the token gate is
      // reached.
      if (scheduleUris.contains(uri) && !SCHEDULE) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // Other non public uris need a local caller with a matching token
      if (!mPublicList.contains(uri) && !localOnlyUris.contains(uri) && !((ipAddress.contentEquals("127.0.0.1") || ipAddress.contentEquals("[0:0:0:0:0:0:0:1]") || ipAddress.contentEquals("0:0:0:0:0:0:0:1")) && null != request.getHeader(REQUEST_AUTHORIZE_HEADER) && request.getHeader(REQUEST_AUTHORIZE_HEADER).equals(getApiToken()))) {
        // Reached when a URI outside the public and local-only lists comes from a non-loopback
        // address, or arrives without an Authorize header, or with one not equal to getApiToken().
        // The log records only whether the token and the header exist, never their values.
        LogWrapper.log(log, Level.INFO, "API GET HTTP <" + uri + "> Token mismatch: " + (null == getApiToken() ? "Not Set" : "Set") + " - "
            + (null == request.getHeader(REQUEST_AUTHORIZE_HEADER) ? "Not Provided" : "Provided"));
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      switch (uri) {

      // Reports the scheduler's formatted server time; reachable only with SCHEDULE on.
      case "/api/time":
        LogWrapper.log(log, Level.INFO, "-> [Api] Getting server time...");
        root.put(RESULT_SUCCESS_TAG, true);
        String serverTime = dps.getFormattedServerTime();
        root.put("time", serverTime);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/mainpage":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Main page");
        // doCreateSession is called for its effect; the reply carries only success true.
        dps.doCreateSession();
        root.put(RESULT_SUCCESS_TAG, true);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/logout":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Logout");
        // doLogout runs first, and the transport's cookie store is emptied only after it returns,
        // so the cookies stay if doLogout throws. This URI is not in the schedule list, so it
        // passes through the loopback-and-token gate only. This reply sets no content type.
        dps.doLogout();
        httpsTransport.getCookieManager().getCookieStore().removeAll();
        root.put(RESULT_SUCCESS_TAG, true);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/send_config":
        LogWrapper.log(log, Level.INFO, "-> [Api] Getting server send config");
        // A null map from the scheduler becomes a 404 with success false and a plain-string error.
        // Otherwise the config map itself is the whole JSON body, with no success key added.
        Map<?, ?> sendConfig = dps.doGetSendConfig();
        if (null != sendConfig) {
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(sendConfig));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          root.put(RESULT_ERROR_TAG, "Requested resource is not available");
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        break;

      case "/api/receive_config":
        LogWrapper.log(log, Level.INFO, "-> [Api] Getting server receive config");
        // Same null handling as send_config, for the receive configuration.
        Map<?, ?> receiveConfig = dps.doGetReceiveConfig();
        if (null != receiveConfig) {
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(receiveConfig));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          root.put(RESULT_ERROR_TAG, "Requested resource is not available");
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        break;

      case "/api/register":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Registering");
        // The participant string from doRegister is returned unchanged next to success true.
        String participant = dps.doRegister();
        root.put(RESULT_SUCCESS_TAG, true);
        root.put("participant", participant);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/queue":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Send Queue");
        final List<Map<String, Object>> mFileList = new ArrayList<>();
        // Lists the files waiting under the send configuration's OutPath value as name and byte
        // size; an empty queue still answers success true with an empty files list.
        List<File> files = dps.getFileRepo().getWaitingFiles(dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString());
        if (!files.isEmpty()) {
          LogWrapper.log(log, Level.INFO, "listing files...");
          for (File file : files) {
            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("name", file.getName());
            fileMap.put("size", file.length());
            mFileList.add(fileMap);
            LogWrapper.log(log, Level.INFO, file.getName());
          }
          LogWrapper.log(log, Level.INFO, "listing files done.");
        } else {
          LogWrapper.log(log, Level.INFO, "there are no files in queue directory " + dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString());
        }
        root.put("files", mFileList);
        root.put(RESULT_SUCCESS_TAG, true);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/reserved":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Reserved files");
        final List<Map<String, Object>> mReservedList = new ArrayList<>();
        // Passes null as the token to getReservedFiles. For each reservation it reports the holder
        // token, size, reservation time as text, and secs from elapsedSince().getSeconds().
        Collection<ReservedFile> reserved = dps.getFileRepo().getReservedFiles(null);
        if (!reserved.isEmpty()) {
          LogWrapper.log(log, Level.INFO, "listing reserved files...");
          for (ReservedFile file : reserved) {
            Map<String, Object> fileMap = new HashMap<>();
            fileMap.put("name", file.getName());
            fileMap.put("who", file.getToken());
            fileMap.put("size", file.length());
            fileMap.put("when", file.getTakenAt().toString());
            fileMap.put("secs", file.elapsedSince().getSeconds());
            mReservedList.add(fileMap);
            LogWrapper.log(log, Level.INFO, file.getName());
          }
          LogWrapper.log(log, Level.INFO, "listing reserved files done.");
        } else {
          LogWrapper.log(log, Level.INFO, "there are no reserved files");
        }

        root.put("reserved", mReservedList);
        root.put(RESULT_SUCCESS_TAG, true);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/cookies":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Cookies");
        final List<Map<String, String>> mCookieList = new ArrayList<>();
        // Lists the transport's current cookies as domain, name and value; each cookie is also
        // logged at INFO through its toString.
        List<HttpCookie> cookies = httpsTransport.getCookies();
        if (!cookies.isEmpty()) {
          LogWrapper.log(log, Level.INFO, "listing cookies...");
          for (HttpCookie cookie : cookies) {
            Map<String, String> cookieMap = new HashMap<>();
            cookieMap.put("domain", cookie.getDomain());
            cookieMap.put("name", cookie.getName());
            cookieMap.put("value", cookie.getValue());
            mCookieList.add(cookieMap);
            LogWrapper.log(log, Level.INFO, cookie.toString());
          }
          LogWrapper.log(log, Level.INFO, "listing cookies done.");
        } else {
          LogWrapper.log(log, Level.INFO, "there are no cookies");
        }

        root.put("cookies", mCookieList);
        root.put(RESULT_SUCCESS_TAG, true);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/":
        LogWrapper.log(log, Level.INFO, "-> [Web] default page");
        response.setContentType(CT_TEXT_HTML);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The root path answers plain text with the project name and version instead of JSON.
        response.getWriter().println(Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION + " Service");
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api":
        LogWrapper.log(log, Level.INFO, "-> [Api] default page");
        // Identity block open to any caller; the SYSTEM_GROUP and ENVIRONMENT values go to toJson
        // as they are.
        root.put("service", Launcher.PROJ_NAME);
        root.put("version", Launcher.PROJ_VERSION);
        root.put("sysgroup", Launcher.SYSTEM_GROUP);
        root.put("environment", Launcher.ENVIRONMENT);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/identity/token":
        LogWrapper.log(log, Level.INFO, "-> [Api] Identity token");
        // Returns whatever access token the repo holds, possibly null, without checking it. With
        // no repo configured the caller gets 403.
        if (null == httpsTransport.getXenolitasRepo()) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
          root.put(TOKEN_PARAM, httpsTransport.getXenolitasRepo().getAccessToken());
          root.put(RESULT_SUCCESS_TAG, true);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/identity/token/checked":
        LogWrapper.log(log, Level.INFO, "-> [Api] Identity token checked");
        if (null == httpsTransport.getXenolitasRepo()) {
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
          // First attempt: verify an existing access token, else refresh with a refresh token,
          // else log in. A SecurityException starts a second attempt, but only while an access
          // token is still set: refresh if a refresh token exists, else log in. A
          // SecurityException from that refresh falls back to login. Trace: an expired access
          // token plus a refresh token means verifyToken throws and then refreshAccessToken runs.
          // If the first attempt was a refresh that threw and left no access token, the second
          // attempt does nothing.
          try {
            if (null != httpsTransport.getXenolitasRepo().getAccessToken()) {
              httpsTransport.getXenolitasRepo().verifyToken(httpsTransport.getXenolitasRepo().getAccessToken());
            } else {
              if (null != httpsTransport.getXenolitasRepo().getRefreshToken()) {
                httpsTransport.getXenolitasRepo().refreshAccessToken();
              } else {
                httpsTransport.loginToXenolitasRepo();
              }
            }
          } catch (SecurityException ex1) {
            LogWrapper.log(log, Level.WARN, "Identity token checked, verification failed: " + ex1.getMessage());
            try {
              if (null != httpsTransport.getXenolitasRepo().getAccessToken()) {
                if (null != httpsTransport.getXenolitasRepo().getRefreshToken()) {
                  httpsTransport.getXenolitasRepo().refreshAccessToken();
                } else {
                  httpsTransport.loginToXenolitasRepo();
                }
              }
            } catch (SecurityException ex2) {
              LogWrapper.log(log, Level.ERROR, "Identity token checked, refresh failed: " + ex2.getMessage());
              httpsTransport.loginToXenolitasRepo();
            }
          }
          // Whichever path ran, a missing access token here becomes an IllegalStateException,
          // reported through the catch-all handler as success false.
          if (null == httpsTransport.getXenolitasRepo().getAccessToken()) {
            throw new IllegalStateException("Unable to acquire identity token");
          }
          root.put(TOKEN_PARAM, httpsTransport.getXenolitasRepo().getAccessToken());
          root.put(RESULT_SUCCESS_TAG, true);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/config":
        LogWrapper.log(log, Level.INFO, "-> [Api] Internal config");
        final Map<String, Object> configMap = new HashMap<>();
        // Provider details are added only for PKCS11; the other listed provider types report just
        // their type, and an unlisted one adds no type key. A PKCS11 slot of -1 is shown as Auto
        // instead of the number.
        if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.PKCS11) {
          configMap.put("type", "PKCS11");
          configMap.put("library", CryptoCore.PKCS11_DLL);
          configMap.put("name", CryptoCore.ETOKEN);
          configMap.put("pin", CryptoCore.ETOKEN_PASS);
          configMap.put("slot", -1L != CryptoCore.PKCS11_SLOT ? Long.valueOf(CryptoCore.PKCS11_SLOT) : "Auto");
          configMap.put("alias", CryptoCore.ETOKEN_ALIAS);
          configMap.put("use_slot_index", CryptoCore.PKCS11_USE_SLOT_INDEX);
          configMap.put("disabled_mechanisms", CryptoCore.disabledMechanisms);
        } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.PKCS12) {
          configMap.put("type", "PKCS12");
        } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.DEMO) {
          configMap.put("type", "DEMO");
        } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.DEMO_PSS) {
          configMap.put("type", "DEMO-PSS");
        } else if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.TEST) {
          configMap.put("type", "TEST");
        }
        // Enum values are mapped to fixed strings, and an unlisted value becomes an empty string
        // rather than its name; the same holds for the system group below.
        switch (Launcher.ENVIRONMENT) {
        case DEV:
          configMap.put("environment", "DEV");
          break;
        case TEST:
          configMap.put("environment", "TEST");
          break;
        case TEST3:
          configMap.put("environment", "TEST3");
          break;
        case PROD:
          configMap.put("environment", "PROD");
          break;
        default:
          configMap.put("environment", "");
          break;
        }
        switch (Launcher.SYSTEM_GROUP) {
        case LITAS:
          configMap.put("sysgroup", "LITAS");
          break;
        case NEOLITAS:
          configMap.put("sysgroup", "NEOLITAS");
          break;
        case TAKO:
          configMap.put("sysgroup", "TAKO");
          break;
        case LBINDIVIDUALS:
          configMap.put("sysgroup", "LBINDIVIDUALS");
          break;
        default:
          configMap.put("sysgroup", "");
          break;
        }
        // The rest mirrors static settings of this servlet and of the scheduler, crypto, trust
        // store and transport classes, read at request time. pki_url falls back to a fixed string
        // when PKI_DOMAIN is null.
        configMap.put("dps_url", DpsScheduler.DPS_BASE_URL);
        configMap.put("dps_config_url", DpsScheduler.DPS_CONFIG_URL);
        configMap.put("port", PORT);
        configMap.put("bind_address", BIND_ADDRESS);
        configMap.put("schedule", SCHEDULE);
        configMap.put("schedule_start", SCHEDULE_START);
        configMap.put("security", SECURITY);
        configMap.put("service", SERVICE);
        configMap.put("identity_url", XenolitasToken.IDENTITY_SERVER);
        configMap.put("secure_validation", SECURE_VALIDATION);
        configMap.put("validate", VALIDATE);
        configMap.put("signing", CryptoCore.WITH_SIGNING);
        configMap.put("config_file", CryptoCore.SERVER_CONF);
        configMap.put("ca_keystore", CertTrustStore.TRUSTED_CA_KEY_STORE_PATH);
        configMap.put("cert_store", CertTrustStore.DEFAULT_CERT_STORE_PATH);
        configMap.put("exclude_crl_url_list", CertTrustStore.CRL_EXCLUDE_LIST);
        configMap.put("signing_cert", CryptoCore.signCertPath);
        configMap.put("server_zone", SignCryptoCore.SERVER_ZONE);
        configMap.put("signing_zone", SignCryptoCore.SIGNING_ZONE);
        configMap.put("tsa_url", CryptoCore.TSA_URL);
        configMap.put("pki_url", (null != CertTrustStore.PKI_DOMAIN) ? CertTrustStore.PKI_DOMAIN : "http://www.bank.example");
        configMap.put("cache_enabled", HttpTransport.cache_enabled);
        root.put(RESULT_SUCCESS_TAG, true);
        root.put("config", configMap);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      default:
        // Any URI that passes the gates but has no case answers 404 with a plain-string error.
        root.put(RESULT_SUCCESS_TAG, false);
        root.put(RESULT_ERROR_TAG, "Requested resource is not available");
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        break;
      }
    } catch (Throwable ex) {
      LogWrapper.logException(log, ex);
      // Catch-all reply: success false, plus an error map holding message and stacktrace. The
      // message joins the exception and its causes with ' <-- ', stopping at a null cause or one
      // that refers to itself. For example, an IOException caused by a SocketTimeoutException
      // gives 'java.io.IOException: ... <-- java.net.SocketTimeoutException: ...'. Only the outer
      // exception's stack frames are listed, and the status is 200, so callers must read success.
      final Map<String, Object> errorroot = new HashMap<String, Object>();
      errorroot.put(RESULT_SUCCESS_TAG, false);
      final Map<String, Object> excMap = new HashMap<>();
      Throwable cause = null;
      StringBuilder bld = new StringBuilder(ex.toString());
      for (Throwable result = ex; null != (cause = result.getCause()) && result != cause; result = cause)
        bld.append(" <-- " + cause.toString());
      excMap.put(RESULT_ERROR_MESSAGE_TAG, bld.toString());
      final List<String> mStackList = new ArrayList<>();
      for (StackTraceElement selem : ex.getStackTrace()) {
        mStackList.add(selem.toString());
      }
      excMap.put("stacktrace", mStackList);
      errorroot.put(RESULT_ERROR_TAG, excMap);
      response.setContentType(CT_APPLICATION_JSON);
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      try {
        response.getWriter().print(XmlHelper.toJson(errorroot));
      } catch (IOException e) {
        LogWrapper.logException(log, e);
      }
      response.setStatus(HttpServletResponse.SC_OK);
    }
  }

  /**
   * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
   */
  @Override
  protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // All POST work happens in performPost, which catches every Throwable, so nothing from a
    // handler reaches the container through doPost.
    performPost(request, response);
  }

  /**
   * The whole body is read into memory and decoded as UTF-8 before any gate runs, so even refused
   * requests are consumed and dumped at DEBUG. Gates run in the same order as for GET: signing,
   * loopback, scheduling, then loopback plus token. Each case parses the body itself; /api/stop
   * and /api/exit ignore it.
   */
  protected void performPost(final HttpServletRequest request, final HttpServletResponse response) {
    try {
      Map<String, Object> root = new HashMap<String, Object>();
      String ipAddress = request.getRemoteAddr();
      String url = request.getRequestURL().toString();
      LogWrapper.log(log, Level.INFO, ipAddress + " API POST URL <" + url + ">");
      String uri = request.getRequestURI();
      byte[] bz = XmlHelper.readBytesFromStream(request.getInputStream());
      String body = new String(bz, StandardCharsets.UTF_8);
      LogWrapper.log(log, Level.DEBUG, "API POST HTTP <" + uri + "> Headers: " + getHeadersInfo(request));

      LogWrapper.dumpBytes(log, Level.DEBUG, "API POST HTTP <" + uri + ">  Body", body.getBytes(StandardCharsets.UTF_8.name()));

      // /api/verify is open to any address without a token; its path variant repeats the
      // loopback-and-token test itself.
      List<String> mPublicList = new ArrayList<>();
      mPublicList.addAll(Arrays.asList("/api/verify"));

      // List of uris available only if crypto core settings are set to sign
      List<String> signUris = Arrays.asList("/api/sign", "/api/dps");
      // Signing gate first: /api/sign and /api/dps answer 403 when signing is off, from any
      // address.
      if (signUris.contains(uri) && !CryptoCore.WITH_SIGNING) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // List of uris available on local calls only
      List<String> localOnlyUris = Arrays.asList("/api/sign", "/api/dps", "/api/save", "/api/geturl", "/api/exit");
      // Loopback gate with the same three literal address forms as GET. These URIs, which sign,
      // call the scheduler, write files, fetch URLs or print the exit command, need no Authorize
      // token.
      if (localOnlyUris.contains(uri) && !ipAddress.contentEquals("127.0.0.1") && !ipAddress.contentEquals("[0:0:0:0:0:0:0:1]") && !ipAddress.contentEquals("0:0:0:0:0:0:0:1")) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // List of uris available only if scheduling is enabled
      List<String> schedulerUris = Arrays.asList("/api/receive", "/api/event", "/api/received",
              "/api/reserve", "/api/saved", "/api/send", "/api/sent", "/api/dispatch", "/api/receive");
      // With SCHEDULE false these scheduler URIs answer 403 before the token gate is reached.
      if (schedulerUris.contains(uri) && !SCHEDULE) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      // Other non public uris need a local caller with a matching token
      if (!mPublicList.contains(uri) && !signUris.contains(uri) && !localOnlyUris.contains(uri) && !((ipAddress.contentEquals("127.0.0.1") || ipAddress.contentEquals("[0:0:0:0:0:0:0:1]") || ipAddress.contentEquals("0:0:0:0:0:0:0:1")) && null != request.getHeader(REQUEST_AUTHORIZE_HEADER)
          && request.getHeader(REQUEST_AUTHORIZE_HEADER).equals(getApiToken()))) {
        // Any other URI, such as /api/level, /api/initialize, /api/stop or /api/buffer/decode,
        // needs a loopback caller whose Authorize header equals the API token. While the token is
        // null, all of them are refused.
        LogWrapper.log(log, Level.INFO, "API POST HTTP <" + uri + "> Token mismatch: " + (null == getApiToken() ? "Not Set" : "Set") + " - "
            + (null == request.getHeader(REQUEST_AUTHORIZE_HEADER) ? "Not Provided" : "Provided"));
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
        return;
      }

      switch (uri) {

      case "/api/level":
        LogWrapper.log(log, Level.INFO, "-> [Api] Get Log Level");
        // The level changes only when the body parses to a map with a level key; otherwise the
        // call just reports the current level. strToLevel decides how an unrecognized name is
        // handled.
        Map<?, ?> resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(LEVEL_PARAM)) {
          String level = (String) resp.get(LEVEL_PARAM);
          LogWrapper.setLogLevel(LogWrapper.strToLevel(level));
          LogWrapper.log(log, Level.INFO, "Server log level set to: " + level);
        }
        root.put(RESULT_SUCCESS_TAG, true);
        root.put(LEVEL_PARAM, LogWrapper.getLogLevel().name());
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/geturl":
        LogWrapper.log(log, Level.INFO, "-> [Api] Get Url");
        // Fetches the given URL through the shared transport with the default timeout and returns
        // the response text. success is put before the fetch, but a failing fetch throws, and the
        // catch-all reply then replaces this map entirely.
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        String geturl = ((String) resp.get("url"));
        LogWrapper.log(log, Level.INFO, "url: '" + geturl + "'");
        root.put(RESULT_SUCCESS_TAG, true);
        String html = httpsTransport.getRequest(geturl, HttpTransport.DEFAULT_TIMEOUT);
        root.put("response", html);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/initialize":
        LogWrapper.log(log, Level.INFO, "-> [Api] Initialize");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        // Reruns initialize on demand; failures from initCore, the signing test or the CRL fetch
        // end in the catch-all reply.
        initialize();
        root.put(RESULT_SUCCESS_TAG, true);
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/receive":
        LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Receiving");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        // Needs both the token and loop keys. loop is true only when the JSON value equals
        // Boolean.TRUE, so a string 'true' counts as false. A LimitReachedException is not a
        // failure: the reply keeps success true and adds limit true.
        if (null != resp && resp.containsKey(TOKEN_PARAM) && resp.containsKey("loop")) {
          String token = (String) resp.get(TOKEN_PARAM);
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);
          boolean loop = resp.get("loop").equals(true);
          LogWrapper.log(log, Level.DEBUG, "Loop: " + loop);
          try {
            dps.doReceive(loop, token);
          } catch (LimitReachedException lex) {
            root.put(RESULT_LIMIT_TAG, true);
          }
          root.put(RESULT_SUCCESS_TAG, true);
          root.put(TOKEN_PARAM, token);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/event":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Event");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        // The event text comes from the message key and its kind from type. doAddEvent returning
        // false gives success false with a fixed message, still with status 200.
        if (null != resp && resp.containsKey(RESULT_ERROR_MESSAGE_TAG) && resp.containsKey("type")) {
          String type = (String) resp.get("type");
          String message = (String) resp.get(RESULT_ERROR_MESSAGE_TAG);
          LogWrapper.log(log, Level.INFO, "Logged DPS Message: " + message);
          if (dps.doAddEvent(type, message)) {
            root.put(RESULT_SUCCESS_TAG, true);
          } else {
            root.put(RESULT_SUCCESS_TAG, false);
            final Map<String, String> errorMap = new HashMap<>();
            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "Got Invalid response");
            root.put(RESULT_ERROR_TAG, errorMap);
          }
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/received":
        LogWrapper.log(log, Level.INFO, "-> [Api] List DPS Received Files");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(TOKEN_PARAM)) {
          String token = (String) resp.get(TOKEN_PARAM);
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);
          final List<Map<String, Object>> mReceivedList = new ArrayList<>();
          // Each ReceivedFile goes into the list unchanged; since it is accepted as an element of
          // List<Map<String, Object>>, it is itself such a map, and its entries become the JSON
          // object.
          Collection<ReceivedFile> received = dps.getFileRepo().getReceivedFiles(token);
          if (!received.isEmpty()) {
            LogWrapper.log(log, Level.INFO, "listing received files...");
            for (ReceivedFile file : received) {
              mReceivedList.add(file);
            }
            LogWrapper.log(log, Level.DEBUG, "listing received files done.");
          } else {
            LogWrapper.log(log, Level.DEBUG, "there are no received files");
          }
          root.put(RESULT_SUCCESS_TAG, true);
          root.put("received", mReceivedList);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/reserve":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Reserve file..");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(TOKEN_PARAM)) {
          String token = (String) resp.get(TOKEN_PARAM);
          // name is optional, and reserveFileForSending receives null when it is absent. A null
          // result is reported with a message that depends on whether a name was given.
          String filename = (String) resp.get("name");
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);
          
          ReservedFile reservedFile = dps.getFileRepo().reserveFileForSending(dps.getPasConfiguration().getSendConfigurationValue("OutPath").toString(), token, filename);
          if (null != reservedFile) {
            root.put("reserved", reservedFile.getName());
            root.put(TOKEN_PARAM, token);
            root.put(RESULT_SUCCESS_TAG, true);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().print(XmlHelper.toJson(root));
            response.setStatus(HttpServletResponse.SC_OK);
          } else {
            root.put(RESULT_SUCCESS_TAG, false);
            final Map<String, String> errorMap = new HashMap<>();
            if (null != filename)
              errorMap.put(RESULT_ERROR_MESSAGE_TAG, "Unable to reserve requested file");
            else
              errorMap.put(RESULT_ERROR_MESSAGE_TAG, "There are no files to reserve from");
            root.put(RESULT_ERROR_TAG, errorMap);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().print(XmlHelper.toJson(root));
            response.setStatus(HttpServletResponse.SC_OK);
          }
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/send":
        LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Sending");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(TOKEN_PARAM) && resp.containsKey("name")) {
          String token = (String) resp.get(TOKEN_PARAM);
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);
          String filename = (String) resp.get("name");
          try {
            // Needs token and name. As with receive, reaching the limit still answers success
            // true, with limit true added.
            dps.doSend(filename, token);
          } catch (LimitReachedException lex) {
            root.put(RESULT_LIMIT_TAG, true);
          }
          root.put(RESULT_SUCCESS_TAG, true);
          root.put(TOKEN_PARAM, token);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/save":
        LogWrapper.log(log, Level.INFO, "-> [Api] Save file..");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey("type") && resp.containsKey("name")
            && resp.containsKey("xmlb64")) {
          // Checks come before any side effect. An empty name, or a document without a root
          // element, answers 403 and breaks out, skipping the shared JSON write at the end of this
          // case.
          String filenameOrUrl = (String) resp.get("name");
          if (filenameOrUrl.isEmpty()) {
            LogWrapper.log(log, Level.ERROR, "Save path or url is empty");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            break;
          }
          String type = (String) resp.get("type");
          String baseEncodedXml = (String) resp.get("xmlb64");
          // Base64.getDecoder accepts only the standard alphabet; invalid input throws
          // IllegalArgumentException into the catch-all reply.
          byte[] baseDecodedXml = Base64.getDecoder().decode(baseEncodedXml);

          Document doc = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml));
          Element docroot = doc.getDocumentElement();
          if (null == docroot) {
            LogWrapper.log(log, Level.ERROR, "file " + filenameOrUrl + " is not xml");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            break;
          }

          if (type.equals("FILE")) {
            // Opens a Swing save dialog on the machine running the server. Its parent is a frame
            // that is never made visible and is set always on top. showSaveDialog blocks this
            // request thread until the user answers, and the frame is disposed either way.
            final JFrame frame = new JFrame();
            frame.setAlwaysOnTop(true);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.requestFocus();
            JFileChooser jfc = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
            // Directories stay listed for navigation; files show only with an .xml suffix in any
            // letter case, since the name is lower-cased first.
            jfc.setFileFilter(new FileFilter() {

              @Override
              public String getDescription() {
                return "Xml Files (*.xml)";
              }

              @Override
              public boolean accept(File f) {
                if (f.isDirectory()) {
                  return true;
                }

                final String filename = f.getName().toLowerCase();
                return (filename.endsWith(".xml"));
              }
            });
            if (resp.containsKey("title")) {
              jfc.setDialogTitle((String) resp.get("title"));
            }
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The requested name only preselects the file; the user may pick any other path.
            jfc.setSelectedFile(new File(filenameOrUrl));
            int retVal = jfc.showSaveDialog(frame);
            frame.dispose();

            if (retVal == JFileChooser.APPROVE_OPTION) {
              final File selectedFile = jfc.getSelectedFile();
              LogWrapper.log(log, Level.DEBUG, selectedFile.getAbsolutePath());
              // The chosen path is reserved through FileRepository before writing.
              // try-with-resources closes the stream before the finally block releases the
              // reservation, so the release also happens when the write fails. The decoded bytes
              // are written as received, not the parsed Document.
              final ReservedFile savedFile = FileRepository.reserveFile(selectedFile.getAbsolutePath());
              savedFile.clean();
              try (OutputStream out = savedFile.getOutputStream()) {
                out.write(baseDecodedXml);
                out.flush();
              } finally {
                savedFile.release();
              }
              root.put(RESULT_SUCCESS_TAG, true);
              root.put("path", selectedFile.getAbsolutePath());
            } else {
              root.put(RESULT_SUCCESS_TAG, false);
              final Map<String, String> errorMap = new HashMap<>();
              errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No File Selected!");
              root.put(RESULT_ERROR_TAG, errorMap);
            }

          } else if (type.equals("WWW")) {
            // timeout is read as a string of seconds, so '30' becomes 30000 ms; without it
            // HttpTransport.DEFAULT_TIMEOUT is used. A non-numeric value throws
            // NumberFormatException.
            int sendDisTimeOut = HttpTransport.DEFAULT_TIMEOUT;
            if (resp.containsKey("timeout")) {
              final String mTimeout = (String) resp.get("timeout");
              sendDisTimeOut = Integer.parseInt(mTimeout) * 1000;
            }
            // Posts the raw decoded bytes with the crypto core's SSL factory. The response code is
            // only logged. When a body comes back, the reply holds only response, with no success
            // key.
            HttpURLConnection conn = httpsTransport.createHttpRequest("POST", filenameOrUrl, sendDisTimeOut, httpsTransport.getCryptoCore().getSslFactory());
            conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);
            LogWrapper.logRequest(log, conn);
            conn.setDoOutput(true);
            conn.getOutputStream().write(baseDecodedXml);
            final int responseCode = conn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
            LogWrapper.logRequestResponse(log, conn);
            byte[] respba = httpsTransport.getResponseAsByteArray(conn);
            if (null != respba) {
              LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
              root.put("response", new String(respba, StandardCharsets.UTF_8.name()));
            } else {
              root.put(RESULT_SUCCESS_TAG, false);
              final Map<String, String> errorMap = new HashMap<>();
              errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No response from WWW endpoint " + filenameOrUrl);
              root.put(RESULT_ERROR_TAG, errorMap);
            }
          } else if (type.equals("REST")) {
            int sendDisTimeOut = HttpTransport.DEFAULT_TIMEOUT;
            if (resp.containsKey("timeout")) {
              final String mTimeout = (String) resp.get("timeout");
              sendDisTimeOut = Integer.parseInt(mTimeout) * 1000;
            }
            // REST posting needs a correlationId key; without it nothing is sent and success false
            // is returned. The XML goes out as a UTF-8 string through a DefaultXmlContentProducer.
            String correlationId = null;
            if (resp.containsKey("correlationId")) {
              correlationId = (String) resp.get("correlationId");
              HttpURLConnection conn = httpsTransport.postXmlRestRequest(filenameOrUrl,
                      new String(baseDecodedXml, StandardCharsets.UTF_8.name()),
                      correlationId, new DefaultXmlContentProducer(), sendDisTimeOut);
              byte[] respba = httpsTransport.getResponseAsByteArray(conn);
              if (null != respba) {
                LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                root.put("response", new String(respba, StandardCharsets.UTF_8.name()));
              } else {
                root.put(RESULT_SUCCESS_TAG, false);
                final Map<String, String> errorMap = new HashMap<>();
                errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No response from REST endpoint " + filenameOrUrl);
                root.put(RESULT_ERROR_TAG, errorMap);
              }
            } else {
              root.put(RESULT_SUCCESS_TAG, false);
              final Map<String, String> errorMap = new HashMap<>();
              errorMap.put(RESULT_ERROR_MESSAGE_TAG, "No correlationId for " + filenameOrUrl);
              root.put(RESULT_ERROR_TAG, errorMap);
            }
          } else {
            // Any type other than FILE, WWW or REST answers 403 and skips the shared JSON write.
            LogWrapper.log(log, Level.ERROR, "type " + type + " is not supported");
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            break;
          }
        } else {
          // Missing any of type, name or xmlb64 gives success false, written by the shared lines
          // below with status 200.
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
        }
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/dps":
        LogWrapper.log(log, Level.INFO, "-> [Api] Do DPS Request");
        // Checked before the body is parsed, so without a scheduler nothing else in this case
        // runs.
        if (null == dps) {
          LogWrapper.log(log, Level.ERROR, "DPS scheduler is not available");
          response.sendError(HttpServletResponse.SC_FORBIDDEN);
          break;
        }
        LogWrapper.log(log, Level.INFO, "DPS Request..");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        // request and restype must be present and non-null. endpoint must be present as a key but
        // may be null, in which case the scheduler's default send endpoint is used.
        if (null != resp && resp.containsKey(ENDPOINT_PARAM) && resp.containsKey(REQUEST_PARAM) && null != resp.get(REQUEST_PARAM) && resp.containsKey(RESPONSE_TYPE_PARAM)
            && null != resp.get(RESPONSE_TYPE_PARAM)) {
          String endPoint = (String) resp.get(ENDPOINT_PARAM);
          if (null == endPoint) {
            endPoint = dps.getDpsEndpSend();
          }
          String requestParam = (String) resp.get(REQUEST_PARAM);
          String responseTypeParam = (String) resp.get(RESPONSE_TYPE_PARAM);

          // A sign key, whatever its value, makes the request XML get signed with the given type
          // or the scheduler's default, at the scheduler's server time. The signed text then
          // replaces requestParam, so handleRequest below receives the signed XML. The signed
          // bytes may also be stored at the destination chosen by the SendType setting.
          if (resp.containsKey("sign")) {
            String signType = dps.getDefaultSignType();
            if (resp.containsKey("type"))
              signType = (String) resp.get("type");
            String correlationId = null;
            if (resp.containsKey("correlationId"))
              correlationId = (String) resp.get("correlationId");
            byte[] signedResult = httpsTransport.signXmlByType(requestParam, signType, dps.getServerTime());
            requestParam = new String(signedResult, StandardCharsets.UTF_8);
            final String sendType = dps.getPasConfiguration().getSendConfigurationValue("SendType").toString();
            if (sendType.equals("REST")) {
              final String saveOutSignedURL = (String) dps.getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL");
              if (null != saveOutSignedURL && !saveOutSignedURL.isEmpty()) {
                // SendDISTimeout is cast to Double and truncated to whole seconds before scaling:
                // 45.0 gives 45000 ms and 2.9 gives 2000 ms.
                Double timeout = (Double) dps.getPasConfiguration().getSendConfigurationValue("SendDISTimeout");
                int sendDisTimeOut = timeout.intValue() * 1000;
                // The REST copy carries the request's correlationId, possibly null. Its response
                // is only logged, and a null response is ignored.
                HttpURLConnection conn = dps.getHttpsTransport().postXmlRestRequest(saveOutSignedURL, requestParam, correlationId,
                    new DefaultXmlContentProducer(), sendDisTimeOut);
                byte[] respba = dps.getHttpsTransport().getResponseAsByteArray(conn);
                if (null != respba) {
                  LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                }
              } else
                LogWrapper.log(log, Level.INFO, "SaveOutSignedURL is not provided");
            } else if (sendType.equals("WWW")) {
              final String saveOutSignedURL = (String) dps.getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL");
              if (null != saveOutSignedURL && !saveOutSignedURL.isEmpty()) {
                Double timeout = (Double) dps.getPasConfiguration().getSendConfigurationValue("SendDISTimeout");
                int sendDisTimeOut = timeout.intValue() * 1000;
                // The WWW copy posts the signed bytes with null passed in place of an SSL factory;
                // the response code and body are only logged.
                HttpURLConnection conn = dps.getHttpsTransport().createHttpRequest("POST", saveOutSignedURL, sendDisTimeOut, null);
                conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);
                LogWrapper.logRequest(log, conn);
                conn.setDoOutput(true);
                conn.getOutputStream().write(signedResult);
                final int responseCode = conn.getResponseCode();
                LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
                LogWrapper.logRequestResponse(log, conn);
                byte[] respba = dps.getHttpsTransport().getResponseAsByteArray(conn);
                if (null != respba) {
                  LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
                }
              } else
                LogWrapper.log(log, Level.INFO, "SaveSignedOutgoingMessage is not provided");
            } else if (sendType.equals("FILE")) {
              // The FILE copy goes to OutSignedPath joined with '/' and a random UUID name ending
              // in .xml. The file is reserved, cleaned, written, and released in finally.
              final String signedName = UUID.randomUUID().toString() + ".xml";
              LogWrapper.log(log, Level.INFO, "======== Saving signed " + signedName);
              final ReservedFile signedFile = dps.getFileRepo()
                  .reserveFile(dps.getPasConfiguration().getSendConfigurationValue("OutSignedPath").toString() + "/"
                      + signedName);
              signedFile.clean();
              try (OutputStream out = signedFile.getOutputStream()) {
                out.write(signedResult);
                out.flush();
              } finally {
                signedFile.release();
              }
            } else {
              // Any other SendType aborts the request before handleRequest runs, ending in the
              // catch-all reply.
              throw new IllegalStateException("Unsupported send type: " + sendType);
            }
          }

          if (resp.containsKey(TOKEN_PARAM)) {
            final String token = (String) resp.get(TOKEN_PARAM);
            root.put(TOKEN_PARAM, token);
          }

          // handleRequest adds its results to root; the success true put afterwards replaces any
          // success value it set.
          dps.handleRequest(endPoint, requestParam, responseTypeParam, root);
          root.put(RESULT_SUCCESS_TAG, true);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/sign":
        LogWrapper.log(log, Level.INFO, "-> [Api] Sign request");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(REQUEST_PARAM) && resp.containsKey("type")) {
          String requestXml = (String) resp.get(REQUEST_PARAM);
          String signType = (String) resp.get("type");
          // Both values must be non-null, not only present. The signing time comes from the
          // scheduler when one is set, otherwise from the current time in
          // SignCryptoCore.SERVER_ZONE.
          if (null != requestXml && null != signType) {
            byte[] signedBytes = httpsTransport.signXmlByType(requestXml, signType, null != dps ? dps.getServerTime() : LocalDateTime.now(SignCryptoCore.SERVER_ZONE));
            final String signedResult = new String(signedBytes, StandardCharsets.UTF_8);
            root.put(RESULT_SUCCESS_TAG, true);
            root.put(RESULT_SIGNED_TAG, signedResult);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().print(XmlHelper.toJson(root));
            response.setStatus(HttpServletResponse.SC_OK);
          } else {
            root.put(RESULT_SUCCESS_TAG, false);
            final Map<String, String> errorMap = new HashMap<>();
            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "type or request value cannot be null");
            root.put(RESULT_ERROR_TAG, errorMap);
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().print(XmlHelper.toJson(root));
            response.setStatus(HttpServletResponse.SC_OK);
          }
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/verify":
        LogWrapper.log(log, Level.INFO, "-> [Api] Verify signed request");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        // Accepts either inline signed XML under signed or a server file path under path. When
        // both are given, signed wins and no file is read.
        if (null != resp && (resp.containsKey(SIGNED_PARAM) || resp.containsKey(SIGNED_PATH_PARAM))) {
          Document resultDoc = null;
          if (resp.containsKey(SIGNED_PARAM)) {
            String signedXml = (String) resp.get(SIGNED_PARAM);
            resultDoc = XmlHelper.loadDocumentFromString(signedXml);
          } else if (!((ipAddress.contentEquals("127.0.0.1") || ipAddress.contentEquals("[0:0:0:0:0:0:0:1]") || ipAddress.contentEquals("0:0:0:0:0:0:0:1")) && null != request.getHeader(REQUEST_AUTHORIZE_HEADER)
              && request.getHeader(REQUEST_AUTHORIZE_HEADER).equals(getApiToken()))) {
            // A server file is read for a local caller with a matching token only
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            break;
          } else {
            Paths.get((String) resp.get(SIGNED_PATH_PARAM));
            // Paths.get above throws InvalidPathException on a malformed path before any file
            // access. The path is then canonicalized and both slash kinds are turned into the
            // platform separator before the file is opened.
            String sf = new File((String) resp.get(SIGNED_PATH_PARAM)).getCanonicalPath().replace('\\', File.separatorChar).replace('/', File.separatorChar);
            LogWrapper.log(log, Level.INFO, "Reading '" + sf + "' file");
            resultDoc = XmlHelper.loadDocumentFromInputStream(new FileInputStream(sf));
          }
          // A document without a signature element gets success false with a fixed message; all
          // the checks below need one.
          Element sig = XmlHelper.getSignatureElementFromDocument(resultDoc);
          if (null != sig) {
            Collection<X509CRL> usedCrls = new ArrayList<>();
            // The signing certificate is taken from the signature using the trust store and the
            // crypto core's own signing certificate. usedCrls goes in empty; when it is non-empty
            // afterwards, it is the CRL set used by every later check instead of the trust store's
            // list.
            X509Certificate cert = httpsTransport.getVerificationCertificateFromSignature(resultDoc, httpsTransport.getTrustStore(),
                httpsTransport.getCryptoCore().getSignCertificate(), usedCrls);

            Date certValidForDate = null;
            Map<String, Object> errorDesc = null;

            // Only the first SignatureTimeStamp in any namespace is examined. Under the
            // transport's request lock the CRLs are refreshed and the timestamp verified. Its
            // generation time becomes the validity date only when the first signer's certificate
            // is marked trusted_ca true. An empty signers list makes get(0) throw, which, like any
            // exception here, becomes timestamp_exception rather than a failed request. The unlock
            // in finally keeps the lock balanced.
            Element timeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
            Map<String, Object> tstDesc = null;
            if (null != timeStamp) {
              httpsTransport.getRequestLock().lock();
              try {
                httpsTransport.retrieveCurrentTrustCrls();
                tstDesc = new HashMap<>();
                TSTInfo tstinfo = VerifyXmlSignature.verifyTimeStamp(resultDoc, httpsTransport.getTrustStore(),
                    VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : null, tstDesc);
                @SuppressWarnings("unchecked")
                ArrayList<Object> signers = (ArrayList<Object>) tstDesc.get("signers");
                Map<?, ?> signer0 = (null != signers) ? (Map<?, ?>) signers.get(0) : null;
                Map<?, ?> signer0cert = (null != signer0) ? (Map<?, ?>) signer0.get("certificate") : null;
                if (null != tstinfo && null != signer0cert && Boolean.TRUE.equals(signer0cert.get("trusted_ca"))) {
                  certValidForDate = tstinfo.getGenTime().getDate();
                }
              } catch (Exception ex) {
                errorDesc = new HashMap<String, Object>();
                Throwable cause = null;
                StringBuilder bld = new StringBuilder(ex.toString());
                // Unlike the catch-all reply, a cause is appended only when its text differs from
                // that of the exception it wraps, so a wrapper with the same class and message
                // does not repeat it.
                for (Throwable result = ex; null != (cause = result.getCause()) && result != cause; result = cause)
                  if (!result.toString().equals(cause.toString()))
                    bld.append(" <-- " + cause.toString());
                errorDesc.put("timestamp_exception", bld.toString());
                LogWrapper.logException(log, ex);
              } finally {
                httpsTransport.getRequestLock().unlock();
              }
            }

            // An explicit date parameter in the UTF_FORMAT layout overrides the timestamp time; a
            // date key with a null value keeps whatever the timestamp gave. Without the key and
            // without a trusted timestamp time, the first SigningTime is used;
            // OffsetDateTime.parse accepts it only with an explicit offset such as Z or +02:00.
            if (resp.containsKey(DATE_PARAM)) {
              String dateValue = (String) resp.get(DATE_PARAM);
              if (null != dateValue) {
                certValidForDate = Date.from(Instant.from(UTC_FORMAT.parse(dateValue)));
              }
            } else {
              if (null == certValidForDate) {
                Element signingTimeEl = (Element) sig.getElementsByTagNameNS("*", "SigningTime").item(0);
                if (null != signingTimeEl) {
                  final String xmlDate = XmlHelper.getCharacterDataFromElement(signingTimeEl);
                  OffsetDateTime odt = OffsetDateTime.parse(xmlDate);
                  certValidForDate = Date.from(odt.toInstant());
                }
              }
            }

            // Only a certificate issued by a trusted CA is validated for the chosen date, again
            // under the request lock after a CRL refresh. A failure is stored as cert_exception in
            // a new map, which replaces any timestamp_exception map built above.
            if (httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert)) {
              httpsTransport.getRequestLock().lock();
              try {
                httpsTransport.retrieveCurrentTrustCrls();
                httpsTransport.getTrustStore().validateCertificate(cert, certValidForDate,
                    VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : null);
              } catch (Exception ex) {
                errorDesc = new HashMap<String, Object>();
                Throwable cause = null;
                StringBuilder bld = new StringBuilder(ex.toString());
                for (Throwable result = ex; null != (cause = result.getCause()) && result != cause; result = cause)
                  if (!result.toString().equals(cause.toString()))
                    bld.append(" <-- " + cause.toString());
                errorDesc.put("cert_exception", bld.toString());
                LogWrapper.logException(log, ex);
              } finally {
                httpsTransport.getRequestLock().unlock();
              }
            }

            // The XML signature is checked only when neither earlier check failed. With a reversed
            // key, its boolean value is used once with fixed verification on. Otherwise
            // verification runs with true and, if the result reports core false, runs once more
            // with false, and the second result is kept.
            if (null == errorDesc) {
              boolean fixedVerification = false;
              if (resp.containsKey("reversed")) {
                fixedVerification = true;
                errorDesc = VerifyXmlSignature.verifySignature(resultDoc, cert, resp.get("reversed").equals(true), fixedVerification);
              } else {
                errorDesc = VerifyXmlSignature.verifySignature(resultDoc, cert, true, fixedVerification);
                boolean wrongCore = (null != errorDesc) && errorDesc.containsKey("core") && (Boolean.FALSE.equals(errorDesc.get("core")));
                if (wrongCore) {
                  errorDesc = VerifyXmlSignature.verifySignature(resultDoc, cert, false, fixedVerification);
                }
              }
            }

            Map<String, Object> certDesc = null;
            if (null != cert) {
              certDesc = new HashMap<String, Object>();
              // The serial number is reported in decimal and lower-case hex, so 255 gives '255'
              // and 'ff'. verify_date shows the date used, or the current instant when none was
              // found.
              BigInteger verifyCertSerNr = cert.getSerialNumber();
              certDesc.put("serNrBInt", verifyCertSerNr.toString());
              certDesc.put("serNrHex", verifyCertSerNr.toString(16));
              certDesc.put("subject", cert.getSubjectX500Principal());
              certDesc.put("issuer", cert.getIssuerX500Principal());
              certDesc.put("trusted_ca", httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert));
              certDesc.put("valid_from", cert.getNotBefore().toInstant());
              certDesc.put("valid_to", cert.getNotAfter().toInstant());
              certDesc.put("verify_date", (null != certValidForDate) ? certValidForDate.toInstant() : Instant.now());
              // CRLs are listed with issuer, the Base64 SHA-1 of their encoding, and update times,
              // only when validation is on and the issuer is trusted; otherwise crl_test false is
              // added instead of the list.
              if (VALIDATE && httpsTransport.getTrustStore().certificateIssuedByTrustedCA(cert)) {
                final List<Map<String, Object>> crlListDesc = new ArrayList<>();
                final Collection<X509CRL> allCrls = VALIDATE ? (!usedCrls.isEmpty() ? usedCrls : httpsTransport.getTrustStore().getCrlList()) : new ArrayList<>();
                for (X509CRL c : allCrls) {
                  Map<String, Object> crlDesc = new HashMap<String, Object>();
                  crlDesc.put("issuer", c.getIssuerX500Principal());
                  MessageDigest digest = MessageDigest.getInstance("SHA-1");
                  digest.update(c.getEncoded());
                  byte[] digestBytes = digest.digest();
                  crlDesc.put("digest_b64", Base64.getEncoder().encodeToString(digestBytes));
                  crlDesc.put("this_update", c.getThisUpdate().toInstant());
                  crlDesc.put("next_update", c.getNextUpdate().toInstant());
                  crlListDesc.add(crlDesc);
                }
                certDesc.put("crl_list", crlListDesc);
              } else {
                certDesc.put("crl_test", false);
              }
            }
            // success is true only when no error map came out of the checks. On failure the
            // certificate and timestamp descriptions go inside the error map; on success they sit
            // at the top level.
            root.put(RESULT_SUCCESS_TAG, (null == errorDesc));
            if (null != errorDesc) {
              errorDesc.put(RESULT_ERROR_MESSAGE_TAG, "Signature Verification Failed");
              errorDesc.put("certificate", certDesc);
              if (null != tstDesc) {
                errorDesc.put("timestamp", tstDesc);
              }
              root.put(RESULT_ERROR_TAG, errorDesc);
            } else {
              root.put("certificate", certDesc);
              if (null != tstDesc) {
                root.put("timestamp", tstDesc);
              }
            }
          } else {
            root.put(RESULT_SUCCESS_TAG, false);
            final Map<String, String> errorMap = new HashMap<>();
            errorMap.put(RESULT_ERROR_MESSAGE_TAG, "XML Root is not [EDoc,Xchg] or Signature missing");
            root.put(RESULT_ERROR_TAG, errorMap);
          }
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
        }
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/exit":
        LogWrapper.log(log, Level.INFO, "-> [Api] Posting Terminate signal");
        // Writes a one-line JSON command to standard error and replies success; the process is not
        // stopped in this method.
        System.err.println("{\"command\":\"Terminate\"}");
        root.put(RESULT_SUCCESS_TAG, true);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      case "/api/stop":
        LogWrapper.log(log, Level.INFO, "-> [Api] Got Server stop request");
        root.put(RESULT_SUCCESS_TAG, true);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        // The reply is flushed before Launcher.stop is queued on the AWT event thread, so the
        // client gets its answer and the request thread returns first. A failure in stop is only
        // logged.
        response.flushBuffer();
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            try {
              Launcher.stop(new String[0]);
            } catch (Exception exc) {
              LogWrapper.logException(log, exc);
            }
          }
        });
        break;

      case "/api/sent":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Sent Files");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(TOKEN_PARAM)) {
          String token = (String) resp.get(TOKEN_PARAM);
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);
          final List<Map<String, Object>> mSentList = new ArrayList<>();
          // Sent files for the token are added unchanged, as in /api/received, since each SentFile
          // is itself a Map<String, Object>.
          Collection<SentFile> sent = dps.getFileRepo().getSentFiles(token);
          if (!sent.isEmpty()) {
            LogWrapper.log(log, Level.INFO, "listing sent files...");
            for (SentFile file : sent) {
              mSentList.add(file);
            }
            LogWrapper.log(log, Level.DEBUG, "listing sent files done.");
          } else {
            LogWrapper.log(log, Level.DEBUG, "there are no sent files");
          }
          root.put(RESULT_SUCCESS_TAG, true);
          root.put("sent", mSentList);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/dispatch":
        LogWrapper.log(log, Level.INFO, "-> [Api] DPS Dispatch reserved file");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey(TOKEN_PARAM)) {
          String token = (String) resp.get(TOKEN_PARAM);
          LogWrapper.log(log, Level.DEBUG, "Token: " + token);

          // Every reservation held by the token is dispatched one by one. The reply then lists, as
          // dispatched, all sent files the repository reports for that token. With no reservation
          // the error is a plain string, not a message map.
          Collection<ReservedFile> reserved = dps.getFileRepo().getReservedFiles(token);
          if (!reserved.isEmpty()) {

            for (ReservedFile reserved_file : reserved) {
              dps.dispatchReserved(reserved_file);
            }

              final List<Map<String, Object>> mSentList = new ArrayList<>();
              Collection<SentFile> sent = dps.getFileRepo().getSentFiles(token);
              if (!sent.isEmpty()) {
                LogWrapper.log(log, Level.INFO, "listing dispatched files...");
                for (SentFile file : sent) {
                  mSentList.add(file);
                }
                LogWrapper.log(log, Level.DEBUG, "listing dispatched files done.");
              } else {
                LogWrapper.log(log, Level.DEBUG, "there are no dispatched files");
              }
              root.put(RESULT_SUCCESS_TAG, true);
              root.put("dispatched", mSentList);
              response.setContentType(CT_APPLICATION_JSON);
              response.setCharacterEncoding(StandardCharsets.UTF_8.name());
              response.getWriter().print(XmlHelper.toJson(root));
              response.setStatus(HttpServletResponse.SC_OK);

          } else {
            root.put(RESULT_SUCCESS_TAG, false);
            root.put(RESULT_ERROR_TAG, "Unable to find any files for dispatch by provided token");
            response.setContentType(CT_APPLICATION_JSON);
            response.setCharacterEncoding(StandardCharsets.UTF_8.name());
            response.getWriter().print(XmlHelper.toJson(root));
            response.setStatus(HttpServletResponse.SC_OK);
          }
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
          response.setContentType(CT_APPLICATION_JSON);
          response.setCharacterEncoding(StandardCharsets.UTF_8.name());
          response.getWriter().print(XmlHelper.toJson(root));
          response.setStatus(HttpServletResponse.SC_OK);
        }
        break;

      case "/api/buffer/decode":
        LogWrapper.log(log, Level.INFO, "-> [Api] Decoding buffer request");
        resp = (Map<?, ?>) XmlHelper.parseJson(body);
        if (null != resp && resp.containsKey("encoded")) {
          // encoded is Base64 of the dump text, read as UTF-8. The rebuilt raw bytes are returned
          // Base64-encoded under decoded, and empty text gives an empty decoded string.
          byte[] encodedBytes = Base64.getDecoder().decode((String) resp.get("encoded"));
          String encodedStr = new String(encodedBytes, StandardCharsets.UTF_8);
          ByteArrayOutputStream decodedResult = new ByteArrayOutputStream();
          // Each dump line holds hex bytes between a 5 char prefix and the "  |" separator
          try (BufferedReader br = new BufferedReader(new StringReader(encodedStr))) {
            String bufferLine;
            while ((bufferLine = br.readLine()) != null) {
              int p = bufferLine.indexOf("  |");
              if (p < 0) {
                throw new IllegalStateException("Invalid buffer line: \"" + bufferLine + "\"");
              }
              // For a line with a five-character prefix followed by 'AB CD  |..', the substring is
              // 'AB CD', then 'ABCD', giving two bytes. A separator before index 5 makes substring
              // throw, and an odd digit count makes decodeHex throw; both end in the catch-all
              // reply.
              String hexString = bufferLine.substring(5, p).replace(" ", "");
              byte[] decodedByteResult = Hex.decodeHex(hexString.toCharArray());
              decodedResult.write(decodedByteResult);
            }
          }
          root.put(RESULT_SUCCESS_TAG, true);
          root.put("decoded", Base64.getEncoder().encodeToString(decodedResult.toByteArray()));
        } else {
          root.put(RESULT_SUCCESS_TAG, false);
          final Map<String, String> errorMap = new HashMap<>();
          errorMap.put(RESULT_ERROR_MESSAGE_TAG, INSUFFICIENT_REQ_ARGS);
          root.put(RESULT_ERROR_TAG, errorMap);
        }
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_OK);
        break;

      default:
        // Any URI that passes the gates but has no case answers 404 with a plain-string error.
        root.put(RESULT_SUCCESS_TAG, false);
        root.put(RESULT_ERROR_TAG, "Requested resource is not available");
        response.setContentType(CT_APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().print(XmlHelper.toJson(root));
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        break;
      }
    } catch (Throwable ex) {
      // Same error reply as for GET: the cause chain is joined with ' <-- ' without removing
      // repeats, only the outer stack trace is listed, and the status is 200.
      LogWrapper.logException(log, ex);
      final Map<String, Object> errorroot = new HashMap<String, Object>();
      errorroot.put(RESULT_SUCCESS_TAG, false);
      final Map<String, Object> excMap = new HashMap<>();
      Throwable cause = null;
      StringBuilder bld = new StringBuilder(ex.toString());
      for (Throwable result = ex; null != (cause = result.getCause()) && result != cause; result = cause)
        bld.append(" <-- " + cause.toString());
      excMap.put(RESULT_ERROR_MESSAGE_TAG, bld.toString());
      final List<String> mStackList = new ArrayList<>();
      for (StackTraceElement selem : ex.getStackTrace()) {
        mStackList.add(selem.toString());
      }
      excMap.put("stacktrace", mStackList);
      errorroot.put(RESULT_ERROR_TAG, excMap);
      response.setContentType(CT_APPLICATION_JSON);
      response.setCharacterEncoding(StandardCharsets.UTF_8.name());
      try {
        response.getWriter().print(XmlHelper.toJson(errorroot));
      } catch (IOException e) {
        LogWrapper.logException(log, e);
      }
      response.setStatus(HttpServletResponse.SC_OK);
    }
  }

}
