/*
 * Obtains, renews, checks and retracts an access/refresh token pair from an identity server. It
 * POSTs JSON to /login, /refresh, /verify or /retract under IDENTITY_SERVER, using Basic
 * authorization built from the static user and password fields. Every request goes through
 * sendXenolitasRequest, which parses a JSON reply into a map. When the transport's crypto provider
 * has disappeared, or the error is a signing-key error, it reinitializes the provider and retries
 * once. tokenLock is held across each whole token operation, and initLock guards reading and
 * replacing the provider.
 */
package org.evsazo.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.exceptions.RethrowAnException;
import org.evsazo.transport.HttpsTransport;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class XenolitasToken {
	private static Logger log = LoggerFactory.getLogger(XenolitasToken.class);

	// access token lock
	private final ReentrantLock tokenLock = new ReentrantLock();

	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String AUTHORIZATION_HEADER = "Authorization";
	protected static final String ACCEPT_HEADER = "Accept";
	protected static final String ACCEPT_CHARSET_HEADER = "Accept-Charset";

	private static final String AUTHORIZATION_SCHEMA_BASIC = "Basic";
	private static final String RESULT_SUCCESS_TAG = "success";
	private static final String CT_APPLICATION_JSON = "application/json";
	private static final String CT_CHARSET_UTF8 = "charset=" + StandardCharsets.UTF_8.toString();

	// public static members
	public static String IDENTITY_SERVER = null;
	/**
	 * These fields are static and shared by every instance. Every request sends them as the Basic
	 * authorization pair, so they must be set before the first call.
	 */
	public static String IDENTITY_SERVER_USER = "user1";
	public static String IDENTITY_SERVER_PASS = "pass1";

	// instance variables
	private volatile String accessToken = null;
	/**
	 * Only sendXenolitasRequest takes this lock, and its callers already hold tokenLock, so the
	 * lock order is always tokenLock then initLock.
	 */
	private final ReentrantLock initLock = new ReentrantLock();
	private HttpsTransport httpsTransport = null;

	public HttpsTransport getHttpsTransport() {
		return httpsTransport;
	}

	public XenolitasToken(HttpsTransport httpsTransport) {
		super();
		this.httpsTransport = httpsTransport;
	}

	/**
	 * Reads without locking; the volatile field makes the latest completed write visible.
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Waits for any login, refresh, verify or retract in progress, because those hold tokenLock
	 * for their whole request.
	 */
	public void setAccessToken(String token) {
		tokenLock.lock();
		try {
			accessToken = token;
		} finally {
			tokenLock.unlock();
		}

	}

	private volatile String refreshToken = null;

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String token) {
		tokenLock.lock();
		try {
			refreshToken = token;
		} finally {
			tokenLock.unlock();
		}
	}

	/**
	 * Returns the JSON reply as a map. A 401 with a body becomes a SecurityException. An empty
	 * body or a non-JSON content type raises IllegalStateException inside the try, so it goes
	 * through the generic handler below like any other failure.
	 */
	@SuppressWarnings("unchecked")
	private Map<?, ?> sendXenolitasRequest(String uri, String json, int timeout)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
			TransformerException, GeneralSecurityException {

		// provider in use before any reinitialization
		Provider currentProvider = null;

		HttpURLConnection conn = null;

		try {

			// save provider before initializing
			initLock.lock();
			try {
				// Records the provider before the request. After a failure, this lets a thread
				// tell whether another thread has already replaced the provider.
				currentProvider = httpsTransport.getCryptoCore().getProvider();
			} finally {
				initLock.unlock();
			}

			conn = httpsTransport.createHttpRequest("POST", IDENTITY_SERVER + uri, timeout,
					httpsTransport.getCryptoCore().getSslFactory());

			conn.setRequestProperty(CONTENT_TYPE_HEADER,
					CT_APPLICATION_JSON + "; " + CT_CHARSET_UTF8);
			conn.setRequestProperty(ACCEPT_HEADER, CT_APPLICATION_JSON);
			conn.setRequestProperty(ACCEPT_CHARSET_HEADER, StandardCharsets.UTF_8.toString());

			// Encodes "user:pass" with the platform default charset, because getBytes has no
			// argument here.
			conn.setRequestProperty(AUTHORIZATION_HEADER, AUTHORIZATION_SCHEMA_BASIC + " " +
					Base64.getEncoder().encodeToString((IDENTITY_SERVER_USER + ":" +
					IDENTITY_SERVER_PASS).getBytes()));

			LogWrapper.logRequest(log, conn);

			// The body is written before getResponseCode, which is the call that completes the
			// exchange.
			conn.setDoOutput(true);
			byte[] requestJsonBytes = json.getBytes(StandardCharsets.UTF_8);
			LogWrapper.dumpBytes(log, Level.DEBUG, "Request Json", requestJsonBytes);
			conn.getOutputStream().write(requestJsonBytes);

			// receipt
			int responseCode = conn.getResponseCode();
			LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString() + "> " + responseCode);
			LogWrapper.logRequestResponse(log, conn);

			// get the response
			byte[] respba = httpsTransport.getResponseAsByteArray(conn);

			// A 401 is detected only when a body was returned. A 401 with no body ends at the
			// IllegalStateException below.
			if (null != respba) {
				// dump bytes to log
				LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
				
				if (401 == responseCode) {
					throw new SecurityException("Access denied for Xenolitas request");
				}

				// Matches by substring, so "application/json; charset=UTF-8" qualifies. Any other
				// content type falls through to the exception below.
				if (null != conn.getHeaderField(CONTENT_TYPE_HEADER)
						&& conn.getHeaderField(CONTENT_TYPE_HEADER).contains(CT_APPLICATION_JSON))
					return (Map<?, ?>) XmlHelper.parseJson(new String(respba, StandardCharsets.UTF_8));

			}

			throw new IllegalStateException("Unexpected Empty Xenolitas response");

		} catch (SecurityException se) {
			// Passes access denial straight through, so a 401 never triggers provider
			// reinitialization or wrapping.
			throw se;
		} catch (Exception exc) {

			// Failures that do not meet the reinitialization test below are wrapped in
			// RethrowAnException, which carries the URL once a connection exists.
			LogWrapper.logException(log, exc);

			// report initial provider values
			LogWrapper.log(log, Level.INFO,
					null != httpsTransport.getCryptoCore().getProvider() ? "Provider exists" : "no provider present");
			if (null != httpsTransport.getCryptoCore().getProvider()) {
				LogWrapper.log(log, Level.INFO,
						"java.security.Security.getProvider: " +
								httpsTransport.getCryptoCore().getProvider().getName() + " - " +
								(null != Security
										.getProvider(httpsTransport.getCryptoCore().getProvider().getName()) ? "succeeded"
												: "failed"));
			}

			// Reinitializes when the transport's provider is no longer registered with
			// java.security.Security under its name, or when the transport reports the exception
			// as signing-key related.
			if ((null != httpsTransport.getCryptoCore().getProvider() &&
					null == Security
							.getProvider(httpsTransport.getCryptoCore().getProvider().getName())
					|| httpsTransport.isSigningKeyExceptionCause(exc))) {
				// check for recursive reinitialization
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				// Index 2 skips getStackTrace and this frame (trace[1]). Finding this same method
				// deeper in the stack means the current call is already the retry, so it fails
				// instead of recursing again.
				for (int i = 2; i < trace.length - 1; i++) {
					if (trace[i].getClassName().equals(trace[1].getClassName()) &&
							trace[i].getMethodName().equals(trace[1].getMethodName())) {
						throw new IllegalStateException("Reinitializing provider failed", exc);
					}
				}

				initLock.lock();
				try {
					// Initializes only if the provider is missing or is still the one seen before
					// the request. A different provider means another thread has already
					// reinitialized it, and the recursive call after this block simply retries
					// with it.
					if (null == httpsTransport.getCryptoCore().getProvider() ||
							httpsTransport.getCryptoCore().getProvider().equals(currentProvider))
						httpsTransport.getCryptoCore().initialize(exc.toString());
				} catch (Exception e) {
					LogWrapper.logException(log, e);
					// If initialization fails, the provider is cleaned up before the wrapped
					// exception propagates.
					httpsTransport.getCryptoCore().cleanupProvider();
					throw new IllegalStateException("Reinitializing provider failed", e);
				} finally {
					initLock.unlock();
					// Placed in finally, so the verification test runs after unlocking whether
					// initialize succeeded, threw or was skipped.
					httpsTransport.performSigningVerificationTest();
				}

				// repeat after reinitialization
				return sendXenolitasRequest(uri, json, timeout);
			}

			// rethrow the exception through RethrowAnException
			if (null != conn)
				throw new RethrowAnException("Unhandled exception on <" + conn.getURL() + ">", exc);
			else
				throw new RethrowAnException("Unhandled exception", exc);
		}

	}

	/**
	 * Base64-encodes the signed XML into a JSON field named "xml", posts it to /login and stores
	 * the returned token and refresh values. Both tokens are cleared first, so a failed login
	 * leaves them null.
	 */
	public void generateToken(String signedRequest)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
			TransformerException, GeneralSecurityException {

		// convert request to bytes
		byte[] requestXmlBytes = signedRequest.getBytes(StandardCharsets.UTF_8);
		LogWrapper.dumpBytes(log, Level.DEBUG, "Token Request Xml", requestXmlBytes);
		Map<String, Object> requestroot = new HashMap<>();
		requestroot.put("xml", Base64.getEncoder().encodeToString(requestXmlBytes));

		tokenLock.lock();
		try {
			accessToken = null;
			refreshToken = null;

			Map<?, ?> respjson = sendXenolitasRequest("/login", XmlHelper.toJson(requestroot), 20000);

			// Accepts only a reply whose "success" equals Boolean true and that carries both
			// "token" and "refresh". A "success" of the string "true" fails equals(true).
			if (null == respjson || !respjson.containsKey(RESULT_SUCCESS_TAG)
					|| !respjson.get(RESULT_SUCCESS_TAG).equals(true) || !respjson.containsKey("token")
					|| !respjson.containsKey("refresh")) {
				HashMap<String, Object> logResp = new HashMap<>();
				logResp.put("message", "Invalid Xenolitas response");
				logResp.put("response", respjson);
				throw new IllegalStateException(XmlHelper.toJson(logResp));
			}

			// store access token
			accessToken = (String) respjson.get("token");
			refreshToken = (String) respjson.get("refresh");
		} finally {
			tokenLock.unlock();
		}
	}

	/**
	 * Sends the stored refresh token to /refresh. The token is read into the request before both
	 * fields are cleared, so any failure leaves the object with no tokens.
	 */
	public void refreshAccessToken()
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
			TransformerException, GeneralSecurityException {

		tokenLock.lock();
		try {
			Map<String, Object> requestroot = new HashMap<>();
			// put the refresh token to the request
			requestroot.put("refresh", refreshToken);

			// reset access and refresh tokens (forget old values)
			accessToken = null;
			refreshToken = null;

			Map<?, ?> respjson = sendXenolitasRequest("/refresh", XmlHelper.toJson(requestroot), 20000);

			if (null == respjson || !respjson.containsKey(RESULT_SUCCESS_TAG)
					|| !respjson.get(RESULT_SUCCESS_TAG).equals(true) || !respjson.containsKey("token")
					|| !respjson.containsKey("refresh")) {
				HashMap<String, Object> logResp = new HashMap<>();
				logResp.put("message", "Invalid Xenolitas response");
				logResp.put("response", respjson);
				throw new IllegalStateException(XmlHelper.toJson(logResp));
			}

			// store access token
			accessToken = (String) respjson.get("token");
			refreshToken = (String) respjson.get("refresh");
		} finally {
			tokenLock.unlock();
		}
	}

	/**
	 * Checks the given token, which need not be the stored one, and only looks at "success". The
	 * stored tokens are left unchanged.
	 */
	public void verifyToken(String token)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
			TransformerException, GeneralSecurityException {

		Map<String, Object> requestroot = new HashMap<>();
		// put the token to the request
		requestroot.put("token", token);

		tokenLock.lock();
		try {
			Map<?, ?> respjson = sendXenolitasRequest("/verify", XmlHelper.toJson(requestroot), 20000);

			if (null == respjson || !respjson.containsKey(RESULT_SUCCESS_TAG)
					|| !respjson.get(RESULT_SUCCESS_TAG).equals(true)) {
				HashMap<String, Object> logResp = new HashMap<>();
				logResp.put("message", "Invalid Xenolitas response");
				logResp.put("response", respjson);
				throw new IllegalStateException(XmlHelper.toJson(logResp));
			}

		} finally {
			tokenLock.unlock();
		}
	}

	/**
	 * Asks the server to retract the stored access token. It does nothing when there is no access
	 * token.
	 */
	public void retractToken()
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
			TransformerException, GeneralSecurityException {

		LogWrapper.log(log, Level.INFO, "Releasing identity token");

		tokenLock.lock();
		try {
			// Returning inside try still runs the finally block, so the lock is released.
			if (null == accessToken)
				return;

			Map<String, Object> requestroot = new HashMap<>();
			// put the access token to the request
			requestroot.put("token", accessToken);

			// clean up locally
			accessToken = null;
			// Clears local state before the request, so the tokens are gone even if /retract fails
			// or is rejected.
			refreshToken = null;

			Map<?, ?> respjson = sendXenolitasRequest("/retract", XmlHelper.toJson(requestroot), 20000);

			if (null == respjson || !respjson.containsKey(RESULT_SUCCESS_TAG)
					|| !respjson.get(RESULT_SUCCESS_TAG).equals(true)) {
				HashMap<String, Object> logResp = new HashMap<>();
				logResp.put("message", "Invalid Xenolitas response");
				logResp.put("response", respjson);
				throw new IllegalStateException(XmlHelper.toJson(logResp));
			}

		} finally {
			tokenLock.unlock();
		}
	}

}
