/*
 * Sends HTTPS requests, signs XML and recovers from failures of the signing security provider.
 * Each request method reads the current provider under initLock and opens a connection through
 * createHttpRequest using the crypto core's SSL factory. Token-based calls get a bearer token from
 * the XenolitasToken repository, which may log in by signing an Xchg document with signXmlByType.
 * When any method fails and the provider has gone from java.security.Security, or a key-related
 * exception sits in the cause chain, it reinitializes the provider, runs a signing self-test and
 * retries itself once. A second failure on that retry throws IllegalStateException.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.Launcher;
import org.evsazo.certs.CertTrustStore;
import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.RethrowAnException;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.XenolitasToken;
import org.evsazo.xml.XmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * Class for secure REST and Webservice I/O and certificate validation
 */
public class HttpsTransport extends HttpTransport {
	private static Logger log = LoggerFactory.getLogger(HttpsTransport.class);

	/**
	 * Guards reading the provider snapshot and reinitializing it, so two threads that fail at once
	 * do not both call initialize on the same provider.
	 */
	private final ReentrantLock initLock = new ReentrantLock();
	/**
	 * Held in signXmlByType around CRL refresh and certificate validation. The getter lets other
	 * code serialize with that work.
	 */
	private final ReentrantLock requestLock = new ReentrantLock();

	public ReentrantLock getRequestLock() {
		return requestLock;
	}

	/**
	 * Public and mutable. While true, signXmlByType parses its own output and checks the signature
	 * before returning it.
	 */
	public static Boolean VERIFY_PRODUCED_SIGNATURE = true;

	/**
	 * Only these three types count as key or provider trouble; subclasses may widen the set.
	 */
	protected boolean isSigningKeyException(Throwable exc) {
		return (exc instanceof SSLException || exc instanceof ProviderException || exc instanceof InvalidKeyException);
	}

	/**
	 * Tests the exception and then each cause in turn, stopping at a null cause or at a throwable
	 * that names itself as its cause. For example, an IOException wrapping an
	 * SSLHandshakeException returns true, because SSLHandshakeException is an SSLException.
	 */
	public boolean isSigningKeyExceptionCause(Throwable exc) {
		Throwable e = exc;
		LogWrapper.log(log, Level.INFO, "exception: " + exc.toString());
		if (isSigningKeyException(e)) {
			LogWrapper.log(log, Level.INFO, "this is a signing key exception");
			return true;
		}
		LogWrapper.log(log, Level.INFO, "Inspecting exception causes:");
		while (e.getCause() != null && e.getCause() != e) {
			e = e.getCause();
			if (isSigningKeyException(e)) {
				LogWrapper.log(log, Level.INFO, "this is a signing key exception cause");
				return true;
			}
		}
		LogWrapper.log(log, Level.INFO, "not a key related exception");
		return false;
	}

	/**
	 * Built once in the constructor and shared by every token-using request on this instance.
	 */
	private XenolitasToken xenolitasRepo = null;

	public XenolitasToken getXenolitasRepo() {
		return xenolitasRepo;
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own field
	 * initializers.
	 */
	protected XenolitasToken createXenolitasRepo(CryptoCore core) {
		LogWrapper.log(log, Level.INFO, "Initializing Xenolitas Repository");
		return new XenolitasToken(this);
	}

	/**
	 * Used when there is neither an access token nor a refresh token. It signs an Xchg skeleton
	 * with an empty Sgntr and Pyld, using the "xchg" type at the current server-zone time, and
	 * passes the signed text to generateToken. The repository is expected to hold the new tokens
	 * afterwards.
	 */
	public void loginToXenolitasRepo()
			throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
			XAdES4jException, GeneralSecurityException {
		LogWrapper.log(log, Level.INFO, "Getting new identity token");
		String signedRequest = new String(signXmlByType("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<Xchg>\r\n"
				+ "   <PyldDesc>\r\n" + "      <ApplSpcfcInf>\r\n" + "         <Sgntr/>\r\n"
				+ "      </ApplSpcfcInf>\r\n" + "   </PyldDesc>\r\n" + "   <Pyld>\r\n" + "   </Pyld>\r\n" + "</Xchg>",
				"xchg", LocalDateTime.now(SignCryptoCore.SERVER_ZONE)), StandardCharsets.UTF_8);
		getXenolitasRepo().generateToken(signedRequest);
	}

	/**
	 * Opens an authenticated JSON GET. On a 401 it drops the cached access token and calls itself,
	 * so the next attempt refreshes or logs in; a 401 on that fresh token is returned. On a
	 * provider or key failure it reinitializes the provider and retries once.
	 */
	protected HttpURLConnection getRestRequest(String url, int timeout)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
		// Snapshot taken at the start of the call. The recovery path compares it with the provider
		// it sees later to tell whether another thread has already reinitialized.
		Provider currentProvider = null;
		HttpURLConnection conn = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			// Only configures the connection; nothing is sent until getResponseCode below, so
			// headers must be set before that call.
			conn = createHttpRequest("GET", url, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());
			String accessToken = getXenolitasRepo().getAccessToken();
			// A token acquired in this call is not retried on a 401.
			boolean freshToken = null == accessToken;
			// A stored refresh token is tried first; a full signed login happens only when none
			// exists.
			if (null == accessToken) {
				if (null != getXenolitasRepo().getRefreshToken())
					getXenolitasRepo().refreshAccessToken();
				else
					loginToXenolitasRepo();
				accessToken = getXenolitasRepo().getAccessToken();
			}
			// Neither refresh nor login left an access token in the repository, so the request
			// cannot be authorized.
			if (null == accessToken)
				throw new IllegalStateException("Unable to acquire identity token");
			String authorizationSchema = "Bearer ";
			conn.setRequestProperty("Authorization", authorizationSchema + accessToken);
			LogWrapper.logRequest(log, conn);
			// Sends the request and blocks for the status line, within the read timeout given to
			// createHttpRequest.
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			// Any status other than a 401 on a cached token is returned as is; callers check the
			// code themselves.
			if (401 == responseCode) {
				if (!freshToken) {
					// Clearing the cached token sends the recursive call down the acquisition
					// path, where freshToken becomes true, so a second 401 is returned rather than
					// retried again.
					getXenolitasRepo().setAccessToken(null);
					return getRestRequest(url, timeout);
				}
			}
			return conn;
		} catch (Exception exc) {
			// Every exception from the try block reaches this point. That includes the
			// IllegalStateException for a missing token and I/O errors from the connection.
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			// Recovery starts only if the provider's registered name no longer resolves in
			// java.security.Security, or if isSigningKeyExceptionCause finds a key-related type.
			// With no provider at all, only the cause test applies.
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				// Index 0 is getStackTrace and index 1 is this method. If this method appears
				// again lower on the stack, this call is already a retry, so it throws instead of
				// reinitializing again. Any earlier recursion, such as a 401 retry, also counts as
				// a retry here.
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					// Reinitializes only if the provider is still the one seen at the start, or is
					// missing. If another thread has already swapped it, the call goes straight to
					// the retry.
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					// A failed initialize leaves the provider unusable, so it is cleaned up before
					// the failure is reported.
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					// Runs after the lock is released, whether or not initialize succeeded. It
					// signs a test document and so exercises the new provider before the request
					// is retried.
					performSigningVerificationTest();
				}
				// Retries with the same arguments. The stack check above stops this retry from
				// reinitializing a second time.
				return getRestRequest(url, timeout);
			}
			// Includes the URL when the failure happened after the connection was created.
			if (null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}

	/**
	 * Posts a produced XML document wrapped in JSON, with bearer-token authentication and the same
	 * 401 retry and provider recovery as getRestRequest. It returns the open connection for the
	 * caller to inspect, whatever the status.
	 */
	public HttpURLConnection postXmlRestRequest(String url, String requestXml, String correlationId,
			XmlContentProducer cp, int timeout)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
		Provider currentProvider = null;
		HttpURLConnection conn = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			// Runs before the connection exists, so a producer failure enters recovery with conn
			// still null.
			byte[] dosb = cp.onProduceXml(requestXml);
			conn = createHttpRequest("POST", url, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Content-Type", "application/json; " + CT_CHARSET_UTF8);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());
			String accessToken = getXenolitasRepo().getAccessToken();
			boolean freshToken = null == accessToken;
			if (null == accessToken) {
				if (null != getXenolitasRepo().getRefreshToken())
					getXenolitasRepo().refreshAccessToken();
				else
					loginToXenolitasRepo();
				accessToken = getXenolitasRepo().getAccessToken();
			}
			if (null == accessToken)
				throw new IllegalStateException("Unable to acquire identity token");
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			LogWrapper.logRequest(log, conn);
			conn.setDoOutput(true);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Produced Xml", dosb);
			Map<String, Object> requestroot = new HashMap<String, Object>();
			Map<String, Object> requestdata = new HashMap<String, Object>();
			// The produced bytes travel as Base64 text inside the JSON, so their exact form
			// survives the JSON encoding.
			requestdata.put("xmlb64", Base64.getEncoder().encodeToString(dosb));
			requestdata.put("correlationId", correlationId);
			requestroot.put("data", requestdata);
			// Produces a JSON object with a data member holding xmlb64 and correlationId.
			byte[] requestBytes = XmlHelper.toJson(requestroot).getBytes(StandardCharsets.UTF_8);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Json Request", requestBytes);
			// The body must be written before getResponseCode, which completes the exchange.
			conn.getOutputStream().write(requestBytes);
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			if (401 == responseCode) {
				if (!freshToken) {
					getXenolitasRepo().setAccessToken(null);
					// The retry calls cp.onProduceXml again, so the content is produced afresh for
					// the second attempt.
					return postXmlRestRequest(url, requestXml, correlationId, cp, timeout);
				}
			}
			return conn;
		} catch (Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}
				return postXmlRestRequest(url, requestXml, correlationId, cp, timeout);
			}
			if (null != conn) {
				throw new RethrowAnException(
						"Unhandled exception on <" + (null != conn ? conn.getURL().toString() : "") + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}

	/**
	 * Posts caller-supplied JSON and returns the parsed JSON response as a map. authorization must
	 * not be null; an empty string sends no Authorization header. A 401 raises SecurityException
	 * with a fixed message. A null body, or a body whose Content-Type does not contain
	 * application/json, raises IllegalStateException, which passes through the recovery check and
	 * is then rethrown wrapped.
	 */
	public Map<?, ?> postJsonRestRequest(final String uri, final String json, final int timeout,
			final String authorization) throws IOException, NoSuchFieldException, SecurityException,
			IllegalArgumentException, IllegalAccessException, XPathExpressionException, NoSuchMethodException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, ParserConfigurationException,
			SAXException, XAdES4jException, MarshalException, XMLSignatureException, TransformerException,
			GeneralSecurityException {
		Provider currentProvider = null;
		HttpURLConnection conn = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			conn = createHttpRequest("POST", uri, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Content-Type", "application/json; " + CT_CHARSET_UTF8);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.toString());
			if (!authorization.isEmpty())
				conn.setRequestProperty("Authorization", authorization);
			LogWrapper.logRequest(log, conn);
			conn.setDoOutput(true);
			byte[] requestJsonBytes = json.getBytes(StandardCharsets.UTF_8);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Request Json", requestJsonBytes);
			conn.getOutputStream().write(requestJsonBytes);
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			byte[] respba = getResponseAsByteArray(conn);
			if (null != respba) {
				LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
				// The 401 check applies only when a body was read; with a null body the method
				// falls through to the empty-response error.
				if (401 == responseCode) {
					throw new SecurityException("Access denied for Xenolitas request");
				} else if (conn.getHeaderField("Content-Type").contains("application/json")) {
					return (Map<?, ?>) XmlHelper.parseJson(new String(respba, StandardCharsets.UTF_8));
				}
			}
			// Reached when the body is null, or is present but not JSON and the status is not 401.
			throw new IllegalStateException("Unexpected Empty Xenolitas response");
		} catch (SecurityException se) {
			// Only the SecurityException thrown above for a 401 passes through unchanged. Any
			// other SecurityException is wrapped and skips provider recovery, because this catch
			// precedes the general one.
			if (!se.getMessage().contentEquals("Access denied for Xenolitas request"))
				throw new RethrowAnException("Unexpected exception", se);
			else
				throw se;
		} catch (Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}
				return postJsonRestRequest(uri, json, timeout, authorization);
			}
			if (null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}

	/**
	 * Decodes the body as UTF-8, and turns a null body into an empty string.
	 */
	public String getRequest(String url, int timeout)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
		byte[] body = getRequestBytes(url, timeout);
		return (null == body ? "" : new String(body, StandardCharsets.UTF_8));
	}

	/**
	 * Sends an unauthenticated GET and returns the body bytes, which may be null. The status code
	 * is only logged; callers that care about it must check the content themselves.
	 */
	public byte[] getRequestBytes(String url, int timeout)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
		Provider currentProvider = null;
		HttpURLConnection conn = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			conn = createHttpRequest("GET", url, timeout, cryptoCore.getSslFactory());
			LogWrapper.logRequest(log, conn);
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			byte[] respba = getResponseAsByteArray(conn);
			if (null != respba) {
				LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
			} else {
				LogWrapper.log(log, Level.WARN, "Empty Response of: " + conn.getURL());
			}
			return respba;
		} catch (Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}
				return getRequestBytes(url, timeout);
			}
			if (null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}

	/**
	 * Posts the produced XML as a raw text/xml body with no token. It returns the connection
	 * without checking the status, but still goes through provider recovery on failure.
	 */
	protected HttpURLConnection postXmlDpsRequest(String url, String requestXml, XmlContentProducer cp, int timeout)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
		Provider currentProvider = null;
		HttpURLConnection conn = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			byte[] dosb = cp.onProduceXml(requestXml);
			conn = createHttpRequest("POST", url, timeout, cryptoCore.getSslFactory());
			conn.setRequestProperty("Content-Type", "text/xml; " + CT_CHARSET_UTF8);
			LogWrapper.logRequest(log, conn);
			conn.setDoOutput(true);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Produced Xml", dosb);
			conn.getOutputStream().write(dosb);
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <" + conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);
			return conn;
		} catch (Exception exc) {
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}
				return postXmlDpsRequest(url, requestXml, cp, timeout);
			}
			if (null != conn) {
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			} else {
				throw new RethrowAnException("Unhandled exception", exc);
			}
		}
	}

	/**
	 * Signs request XML as "edoc" or "xchg" at localDateTime and returns the signed bytes. The
	 * document is parsed and its root re-serialized, then the signing certificate is checked
	 * against fresh CRLs under requestLock before the signature is made. Any other type, or an
	 * "xchg" document whose root is not Xchg, raises IllegalStateException. That exception is
	 * rethrown wrapped, after the same provider-recovery check the request methods use.
	 */
	public byte[] signXmlByType(String request, String type, LocalDateTime localDateTime)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException,
			XPathExpressionException, NoSuchMethodException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, ParserConfigurationException, SAXException, IOException, XAdES4jException,
			MarshalException, XMLSignatureException, TransformerException, GeneralSecurityException {
		Provider currentProvider = null;
		try {
			initLock.lock();
			try {
				currentProvider = cryptoCore.getProvider();
			} finally {
				initLock.unlock();
			}
			Document rdocp = XmlHelper.loadDocumentFromString(request);
			Element rdocroot = rdocp.getDocumentElement();
			String rdocstr = XmlHelper.nodeToString(rdocroot);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// May stay null when no CA CRL is found; the signing call then receives null.
			X509CRL caCrl = null;
			getRequestLock().lock();
			try {
				retrieveCurrentTrustCrls();
				// Validation runs only for certificates from a trusted CA. The CRL list is passed
				// only when ConsoleServlet.VALIDATE is set; otherwise null is passed.
				if (getTrustStore().certificateIssuedByTrustedCA(getCryptoCore().getSignCertificate()))
					getTrustStore().validateCertificate(getCryptoCore().getSignCertificate(),
							Date.from(localDateTime.atZone(SignCryptoCore.SERVER_ZONE).toInstant()),
							ConsoleServlet.VALIDATE ? getTrustStore().getCrlList() : null);
				caCrl = getTrustStore().findCAIssuerCertCRL(getCryptoCore().getSignCertificate(),
						getTrustStore().getCrlList());
				// A missing CA CRL only produces a warning, and only when validation is on and a
				// signing certificate exists.
				if (ConsoleServlet.VALIDATE && null == caCrl && null != getCryptoCore().getSignCertificate())
					LogWrapper.log(log, Level.WARN, "Unable to find CA CRL for signing certificate <"
							+ getCryptoCore().getSignCertificate().getSubjectX500Principal() + ">");
			} finally {
				getRequestLock().unlock();
			}
			// "edoc" uses signXadesBesCurrent, while "xchg" uses signXadesBesT2Current and also
			// requires an Xchg root element.
			if (type.equals("edoc"))
				cryptoCore.signXadesBesCurrent(rdocstr, dos, localDateTime, caCrl);
			else if (type.equals("xchg")) {
				if (rdocroot.getNodeName().equals("Xchg"))
					cryptoCore.signXadesBesT2Current(rdocstr, dos, localDateTime, caCrl);
				else
					throw new IllegalStateException("Document root is not [Xchg]");
			} else
				throw new IllegalStateException("Unsupported sign type: " + type);
			// Flushes and closes the stream the signer wrote through, so baos holds every signed
			// byte before it is copied.
			dos.flush();
			dos.close();
			byte[] signedBytes = baos.toByteArray();
			LogWrapper.dumpBytes(log, Level.DEBUG, "Signed Result", signedBytes);
			if (VERIFY_PRODUCED_SIGNATURE) {
				Document signedDoc = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(signedBytes));
				LogWrapper.log(log, Level.DEBUG, "Verifying produced signature");
				boolean fixedVerification = true;
				// A non-null result from verifySignature is treated as failure, and the original
				// unsigned request is logged for diagnosis.
				if (null != VerifyXmlSignature.verifySignature(signedDoc, getCryptoCore().getSignCertificate(), false,
						fixedVerification)) {
					LogWrapper.dumpBytes(log, Level.DEBUG, "Invalid Signed Request", request.getBytes());
					throw new IllegalStateException("Error verifying produced XML");
				}
				LogWrapper.log(log, Level.DEBUG, "Produced XML signature is OK");
			}
			return signedBytes;
		} catch (Exception exc) {
			LogWrapper.log(log, Level.ERROR, "Error while trying to sign XML");
			LogWrapper.logException(log, exc);
			LogWrapper.log(log, Level.INFO,
					(null != cryptoCore.getProvider() ? "Provider exists" : "no provider present"));
			if (null != cryptoCore.getProvider())
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " + cryptoCore.getProvider().getName() + " - "
								+ (null != java.security.Security.getProvider(cryptoCore.getProvider().getName())
										? "succeeded"
										: "failed"));
			if ((null != cryptoCore.getProvider()
					&& null == java.security.Security.getProvider(cryptoCore.getProvider().getName()))
					|| isSigningKeyExceptionCause(exc)) {
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for (int i = 2; i < trace.length - 1; i++)
					if (trace[i].getClassName().equals(trace[1].getClassName())
							&& trace[i].getMethodName().equals(trace[1].getMethodName()))
						throw new IllegalStateException("Reinitializing provider failed", exc);
				initLock.lock();
				try {
					if (null == cryptoCore.getProvider() || cryptoCore.getProvider().equals(currentProvider))
						cryptoCore.initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					cryptoCore.cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					performSigningVerificationTest();
				}
				// Retries the whole signing. During performSigningVerificationTest inside this
				// recovery, the nested signXmlByType call sees itself on the stack, so a failure
				// there throws instead of reinitializing again.
				return signXmlByType(request, type, localDateTime);
			}
			// There is no connection in this method, so the wrapper carries no URL.
			throw new RethrowAnException("Unhandled exception", exc);
		}
	}

	/**
	 * Set once in the constructor; every request and signing path reads the provider and SSL
	 * factory through it.
	 */
	private SignCryptoCore cryptoCore = null;

	public SignCryptoCore getCryptoCore() {
		return cryptoCore;
	}

	/**
	 * The order matters: super stores the trust store, cryptoCore is assigned, and only then is
	 * the token repository created with a reference to this instance.
	 */
	public HttpsTransport(SignCryptoCore core, CertTrustStore trustStore)
			throws CertificateException, CRLException, CertStoreException, KeyStoreException, NoSuchAlgorithmException,
			IOException {
		super(trustStore);
		cryptoCore = core;
		xenolitasRepo = createXenolitasRepo(core);
	}

	/**
	 * Initializes with a null reason, while the recovery paths pass the failing exception's text.
	 * Both run under initLock.
	 */
	public void initCore() throws IllegalAccessException, IOException, GeneralSecurityException, NoSuchFieldException {
		initLock.lock();
		try {
			cryptoCore.initialize(null);
		} finally {
			initLock.unlock();
		}
	}

	/**
	 * Registers the signing certificate's CRL URL when it comes from a trusted CA, and otherwise
	 * only warns. It then signs a small "edoc" message. While VERIFY_PRODUCED_SIGNATURE is true, a
	 * broken provider or key fails here rather than on a real request.
	 */
	public void performSigningVerificationTest()
			throws ParserConfigurationException, SAXException, IOException, XAdES4jException,
			XPathExpressionException, MarshalException, XMLSignatureException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, TransformerException, GeneralSecurityException {
		if (null != getCryptoCore().getSignCertificate()) {
			if (getTrustStore().certificateIssuedByTrustedCA(getCryptoCore().getSignCertificate()))
				getTrustStore().addCertificateCrlUrlToList(getCryptoCore().getSignCertificate());
			else
				LogWrapper.log(log, Level.WARN, "Signing certificate <"
						+ getCryptoCore().getSignCertificate().getSubjectX500Principal() + "> is not issued by a trusted CA");
		}
		LogWrapper.log(log, Level.INFO, "Test Signing XML with security Token!");
		byte[] signedBytes = signXmlByType("<Msg Id=\"Edoc\">Test</Msg>", "edoc", LocalDateTime.now(SignCryptoCore.SERVER_ZONE));
		if (null == signedBytes)
			throw new IllegalStateException("signing/verification error");
	}

	/**
	 * Creates an unconnected connection with the same millisecond timeout for connect and read.
	 * HttpURLConnection treats 0 as no timeout. The SSL factory is applied only to HTTPS
	 * connections, and a null factory leaves the default in place. The caller sends the request
	 * later.
	 */
	@Override
	public HttpURLConnection createHttpRequest(String method, String url, int timeOutMs, SSLSocketFactory sslf)
			throws IOException {
		LogWrapper.log(log, Level.DEBUG, "createHttpRequest: " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeOutMs);
		conn.setReadTimeout(timeOutMs);
		conn.setDoInput(true);
		conn.setRequestProperty("User-Agent", "" + Launcher.PROJ_NAME + ", " + Launcher.PROJ_VERSION);
		conn.setRequestProperty("Accept-Language", "lt,en-US");
		conn.setRequestMethod(method);
		if (null != sslf) {
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(sslf);
			}
		}
		return conn;
	}
}
