package org.evsazo.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.evsazo.server.LogWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.Functions;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

import xades4j.utils.StringUtils;

public abstract class CryptoCore {
	private static final String SUN_PKCS11_KEYSTORE_TYPE =
		    "PKCS11";
	private static final String SUN_PKCS11_PROVIDERNAME =
		    "SunPKCS11";
	private static final String SUN_PKCS11_CLASSNAME =
		    "sun.security.pkcs11.SunPKCS11";

	private static final long CKR_USER_ALREADY_LOGGED_IN = 0x100L;
	private static final long CKR_USER_NOT_LOGGED_IN = 0x101L;
	private static Logger log = LoggerFactory.getLogger(CryptoCore.class);

	public static String ETOKEN = "smartcard";
	public static String ETOKEN_PASS = "";
	public static BigInteger DEMO_SN = new BigInteger("ff00ee00dd00cc00bb00", 16);
	public static String DEMO_SUBJ = "CN=Demo, L=Vilnius, C=LT";
	public static String ETOKEN_ALIAS = null;
	public static String TSA_URL = null;
	public static String PKCS11_DLL = "C:\\Windows\\System32\\eTPKCS11.dll";

	/**
	 * PKCS Slot number to initialize PKCS#11. In case if initial slot cannot
	 * acquire signing certificate and private key, next available slots will be
	 * tested until one of the slots will provide REAL signing certificate and
	 * private key from the container.
	 */
	public static long PKCS11_SLOT = -1L;
	/**
	 * Switch that tells whether the PKCS11 configuration uses the slot index in
	 * the slot list rather than the real slot number
	 */
	public static boolean PKCS11_USE_SLOT_INDEX = false;

	/**
	 * Available provider types
	 */
	public static enum PROVIDER_TYPES {
		PKCS11, DEMO, DEMO_PSS, TEST, PKCS12, SunMSCAPI
	};

	/**
	 * Selected provider type
	 */
	public static PROVIDER_TYPES PROVIDER_TYPE = PROVIDER_TYPES.PKCS11;
	public static String SERVER_CONF = "cfgFiles\\server.conf";

	private Provider prov = null;
	private KeyStore provKeyStore = null;
	private SSLSocketFactory sslSocketFactory = null;

	public SSLSocketFactory getSslFactory() {
		return sslSocketFactory;
	}

	public Provider getProvider() {
		return prov;
	}

	private PrivateKey signPk = null;

	protected PrivateKey getSignPk() {
		return signPk;
	}

	private X509Certificate signCert = null;
	private String signCertAlias = null;

	/**
	 * The SSL and the signing certificate can be in the same container. If new
	 * signing certificate is being used, public and private key needs to be
	 * acquired from one keystore (container). In case if currently loaded
	 * provider (token) does not contain required container, signing certificate
	 * will be read from the file and passed in as a certificate parameter. Then
	 * remaining code will search for a container in the token using that
	 * certificate public key to acquire keypair for signing.
	 */
	public static String signCertPath = null;

	public static String disabledMechanisms = "CKM_SHA1_RSA_PKCS,CKM_SHA256_RSA_PKCS,CKM_SHA512_RSA_PKCS,CKM_SHA256_RSA_PKCS_PSS,CKM_SHA512_RSA_PKCS_PSS";
	/**
	 * Static, so shared by all instances. -1 means no session is open.
	 */
	private static volatile long signSession = -1L;
	public static boolean WITH_SIGNING = true;

	/**
	 * Cryptographic subsystem class constructor
	 */
	protected CryptoCore() throws KeyStoreException,
			NoSuchAlgorithmException, CertStoreException, CertificateException,
			CRLException, IOException {
	}

	public X509Certificate getSignCertificate() {
		return signCert;
	}

	public PrivateKey getSigningPrivateKey() {
		return signPk;
	}

	/**
	 * Stores provider private key and certificate for signing.
	 * 
	 * @param cert
	 *            certificate to be used for signing
	 * @param keypair
	 *            keypair to be used for signing
	 */
	public void setSigningProps(X509Certificate cert, KeyPair keypair) {
		signPk = keypair.getPrivate();
		signCert = cert;
	}

	/**
	 * Searching a private key on the provider for the specific CKA_ID
	 * identifier
	 *
	 * @param pkcs11
	 *            pkcs11 module
	 * @param session
	 *            opened PKCS11 session
	 * @param ckaId
	 *            CKA_ID bytes
	 * @return private key handle; throws if not found
	 * @throws PKCS11Exception
	 */
	public static long findPrivateKeyById(PKCS11 pkcs11, long session,
			byte[] ckaId) throws PKCS11Exception {
		// CKA_ID may not be null or empty, because an empty template value would match unrelated
		// keys.
		if ((null == ckaId) || (0 == ckaId.length))
			throw new IllegalArgumentException(
					"Cannot search for a private key without CKA_ID");
		CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS,
						PKCS11Constants.CKO_PRIVATE_KEY),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, ckaId) };

		pkcs11.C_FindObjectsInit(session, template);
		// Only the first matching handle is fetched. The find operation is finalized before
		// checking the result, so it is never left active in the session.
		long[] objects = pkcs11.C_FindObjects(session, 1);

		pkcs11.C_FindObjectsFinal(session);

		if (objects.length == 0) {
			throw new RuntimeException("Private key not found: CKA_ID="
					+ PrivateKeyInfo.bytesToHex(ckaId));
		}
		return objects[0];
	}

	/**
	 * Searching a private key on the provider for the specific CKA_LABEL
	 * identifier
	 *
	 * @param pkcs11
	 *            pkcs11 module
	 * @param session
	 *            opened PKCS11 session
	 * @param label
	 *            CKA_LABEL value
	 * @return private key handle; throws if not found
	 * @throws PKCS11Exception
	 */
	public static long findPrivateKeyByLabel(PKCS11 pkcs11, long session,
			String label) throws PKCS11Exception {
		CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] {
				new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS,
						PKCS11Constants.CKO_PRIVATE_KEY),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label) };

		pkcs11.C_FindObjectsInit(session, template);
		long[] objects = pkcs11.C_FindObjects(session, 1);

		pkcs11.C_FindObjectsFinal(session);

		if (objects.length == 0) {
			throw new RuntimeException("Private key not found: CKA_LABEL="
					+ label);
		}
		return objects[0];
	}

	/**
	 * Loads provider private key
	 *
	 * @param provider
	 *            PKCS#11 Provider
	 * @param pkcs11
	 *            PKCS#11 module of this provider
	 * @param session
	 *            opened PKCS#11 session
	 * @param keyHandle
	 *            reference to the private key
	 * @return private key object
	 * @throws PKCS11Exception
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	public static PrivateKey createPrivateKey(Provider provider, PKCS11 pkcs11,
			long session, long keyHandle) throws PKCS11Exception,
			IllegalArgumentException, InvocationTargetException {
		CK_ATTRIBUTE[] pkattrs = { new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID) };
		pkcs11.C_GetAttributeValue(session, keyHandle, pkattrs);

		// Get Token and SessionObject using reflection since getToken() is private
		Object token = null; // Token object
		Object sessionObject = null; // Session object

		try {
			// getToken and getOpSession are not public, so they are reached reflectively. The
			// private key is bound to the provider's op session, not to the session argument.
			Method getTokenMethod = provider.getClass().getDeclaredMethod("getToken");
			getTokenMethod.setAccessible(true);
			token = getTokenMethod.invoke(provider);

			// Get opSession from Token (method access)
			Method getSessionMethod = token.getClass().getDeclaredMethod("getOpSession");
			getSessionMethod.setAccessible(true);
			sessionObject = getSessionMethod.invoke(token);
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new RuntimeException("Failed to create PKCS#11 PrivateKey", e);
		}

		try {
			// Get the SessionObject and call the static factory method privateKey
			Class<?> sessionClass = Class.forName("sun.security.pkcs11.Session");
			Class<?> p11KeyClass = Class.forName("sun.security.pkcs11.P11Key");
			Method privateKeyMethod = p11KeyClass.getDeclaredMethod("privateKey", sessionClass, long.class, String.class, int.class, CK_ATTRIBUTE[].class);
			
			privateKeyMethod.setAccessible(true);
			// The attribute array is empty, so no attributes are handed to the factory.
			CK_ATTRIBUTE[] npkattrs = new CK_ATTRIBUTE[0];
			
			int keyLen = 2048;
			try {
				// Key size is not read from the token, 2048 bits is assumed
				return (PrivateKey) privateKeyMethod.invoke(null, sessionObject, keyHandle, "RSA", keyLen, npkattrs);				
			} catch (IllegalArgumentException e)
			{
				System.err.println("Type mismatch - printing method params again:");
				for (Class<?> p : privateKeyMethod.getParameterTypes()) {
					System.err.println("  -> " + p.getName());
				}
				throw e;
			}
					
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Failed to create PKCS#11 PrivateKey via reflection", e);
		}
	}

	

	/**
	 * Reads a single private-key object's label/id/type. Returns null fields
	 * (or -1 key type) for any attribute the token refuses to read.
	 */
	static PrivateKeyInfo readPrivateKeyInfo(PKCS11 pkcs11, long session,
			long handle) {
		CK_ATTRIBUTE[] attrs = { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
				new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE) };
		try {
			pkcs11.C_GetAttributeValue(session, handle, attrs);
		} catch (PKCS11Exception e) {
			LogWrapper.log(log, Level.DEBUG, "C_GetAttributeValue failed for handle "
					+ handle + " (0x" + Long.toHexString(e.getErrorCode())
					+ "); continuing with partial attributes");
			// Do not return null — the attributes array is partially initialised;
			// callers check nulls before use.
		}
		// Each attribute is used only if the token filled it with the expected type. A failed read
		// leaves it null, and the key type falls back to -1.
		String label = attrs[0].pValue instanceof char[]
				? new String((char[]) attrs[0].pValue).trim()
				: null;
		byte[] id = attrs[1].pValue instanceof byte[]
				? (byte[]) attrs[1].pValue
				: null;
		long keyType = (attrs[2].pValue instanceof Long)
				? attrs[2].getLong()
				: PrivateKeyInfo.CKK_UNKNOWN;
		return new PrivateKeyInfo(handle, label, id, keyType);
	}

	/**
	 * Opens a USER session on the given slot and performs C_Login. Returns -1
	 * on failure (logged), closing a session that was opened.
	 */
	public static long openSession(PKCS11 pkcs11, long slot, char[] pin) {
		long session = -1L;
		try {
			try {
				// PKCS#11 requires CKF_SERIAL_SESSION to be set. The session is opened read/write.
				session = pkcs11.C_OpenSession(slot,
						PKCS11Constants.CKF_SERIAL_SESSION
								| PKCS11Constants.CKF_RW_SESSION,
						null, null);
				pkcs11.C_Login(session, PKCS11Constants.CKU_USER, pin);
			} catch (PKCS11Exception e) {
				// An already-logged-in token is accepted, and the session is still returned.
				if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN)
					throw e;
				// else: already logged in; continue
			}
			return session;
		} catch (PKCS11Exception ex) {
			LogWrapper.logException(log, ex);
			closeSession(pkcs11, session);
			return -1L;
		}
	}

	/**
	 * Logs out (best-effort) and closes session.
	 */
	public static void closeSession(PKCS11 pkcs11, long session) {
		// -1 marks "no session", so closing one is a no-op.
		if (session == -1L)
			return;
		try {
			try {
				pkcs11.C_Logout(session);
			} catch (PKCS11Exception e) {
				// A "not logged in" result is expected and stays silent. Other logout failures are
				// logged, and the session is still closed.
				if (e.getErrorCode() != CKR_USER_NOT_LOGGED_IN)
					LogWrapper.log(log, Level.DEBUG,
							"Logout failed (non-critical): " + e.getMessage());
				// else: not logged in; fine
			}
			pkcs11.C_CloseSession(session);
			LogWrapper.log(log, Level.INFO,
					"PKCS11 Session " + session + " closed successfully.");
		} catch (PKCS11Exception ex) {
			LogWrapper.logException(log, ex);
		}
	}

	/**
	 * Paginated enumeration of CKO_PRIVATE_KEY handles; an empty batch
	 * signals the end.
	 */
	public List<PrivateKeyInfo> locatePrivateKeys(PKCS11 pkcs11, long session) {
		try {
			CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(
					PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY) };
			pkcs11.C_FindObjectsInit(session, template);
			try {
				List<PrivateKeyInfo> result = new ArrayList<>();
				while (true) {
					// Handles are fetched in batches of 50 until an empty batch comes back. The
					// finally block always ends the find operation, even if reading a key fails.
					long[] objects = pkcs11.C_FindObjects(session, 50L);
					if (objects.length == 0) {
						break; // no more objects
					}
					for (long handle : objects) {
						PrivateKeyInfo pkinfo = readPrivateKeyInfo(pkcs11, session, handle);
						result.add(pkinfo);
						LogWrapper.log(log, Level.INFO, pkinfo.toString());
					}
				}
				return result;
			} finally {
				try {
					pkcs11.C_FindObjectsFinal(session);
				} catch (PKCS11Exception e) {
					LogWrapper.log(log, Level.DEBUG,
							"C_FindObjectsFinal failed: 0x"
									+ Long.toHexString(e.getErrorCode()));
				}
			}
		} catch (PKCS11Exception ex) {
			LogWrapper.logException(log, ex);
			// Any failure while searching gives an empty list, never null.
			return Collections.emptyList();
		}
	}

	/**
	 * Loads a private key for signing from opened PKCS11 session
	 * 
	 * @param prov
	 *            PKCS11 provider
	 * @param pkcs11
	 *            PKCS11 instance
	 * @param session
	 *            PKCS11 session
	 * @param keyLabel
	 *            CKA LABEL of the private key, or null to search by CKA ID
	 * @param ckaId
	 *            CKA ID of the private key
	 * @return private key object or null if error happens
	 */
	public PrivateKey loadPrivateKey(Provider prov, PKCS11 pkcs11,
			long session, String keyLabel, byte[] ckaId) {
		try {
			long keyHandle = -1L;

			// The label takes precedence over CKA_ID. A key that is not found raises a
			// RuntimeException, which is not caught here and reaches the caller.
			if (null != keyLabel)
				keyHandle = findPrivateKeyByLabel(pkcs11, session, keyLabel);
			else
				keyHandle = findPrivateKeyById(pkcs11, session, ckaId);

			return createPrivateKey(prov, pkcs11, session, keyHandle);
		} catch (InvocationTargetException
				| PKCS11Exception ex) {
			LogWrapper.logException(log, ex);
		}
		return null;
	}

	/**
	 * Returns array of slot id-s in which currently attached pkcs11 tokens are
	 * present.
	 * 
	 * @param libraryPath
	 *            path to pkcs11 library
	 * @return slot id array
	 * @throws IOException
	 *             If error happen
	 */
	public long[] getSlotsWithTokens(String libraryPath) throws IOException {
		long[] slotList = null;
		PKCS11 tmpPKCS11 = null;
		CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();

		String functionList = "C_GetFunctionList";
		// Asks the module to use OS locking primitives, since the provider may call it from
		// several threads.
		initArgs.flags = PKCS11Constants.CKF_OS_LOCKING_OK;
		try {
			try {
				tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList,
						initArgs, false);
			} catch (IOException ex) {
				LogWrapper.logException(log, ex);
				throw ex;
			}

			CK_INFO info = tmpPKCS11.C_GetInfo();
			LogWrapper.log(log, Level.INFO,
					"library " + System.lineSeparator() + info.toString());
		} catch (PKCS11Exception e) {
			// it should be definitely UNIX system, try again with null init
			// args
			try {
				// This retry passes null init args and a different final flag. If it also fails,
				// tmpPKCS11 stays null, the slot-list call below throws, and an empty array is
				// returned.
				initArgs = null;
				tmpPKCS11 = PKCS11.getInstance(libraryPath, functionList,
						initArgs, true);
			} catch (IOException | PKCS11Exception ex) {
				LogWrapper.logException(log, ex);
			}
		}

		try {
			LogWrapper.log(log, Level.INFO, "Getting slot list");
			// Get available slots with present tokens
			slotList = tmpPKCS11.C_GetSlotList(true);

			if (-1L != PKCS11_SLOT)
				LogWrapper.log(log, Level.INFO,
						"Checking a slot with a fixed slot value from configuration: "
								+ PKCS11_SLOT);

			for (long slot : slotList) {
				if ((-1L == PKCS11_SLOT) || (0 == Long.compareUnsigned(slot, PKCS11_SLOT))) {

					LogWrapper.log(log, Level.INFO,
							"Found token in slot [" + slot + "]");

					CK_SLOT_INFO slotInfo = tmpPKCS11.C_GetSlotInfo(slot);
					LogWrapper.log(log, Level.INFO,
							"Slot: " + slot + ", manufacturer: "
									+ String.valueOf(slotInfo.manufacturerID)
											.trim()
									+ ", model: "
									+ String.valueOf(slotInfo.slotDescription)
											.trim());

					if ((slotInfo.flags & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0)
						LogWrapper.log(log, Level.INFO,
								"Slot is removable device");
					else
						LogWrapper.log(log, Level.INFO,
								"Slot is static device");

					CK_TOKEN_INFO tokenInfo = tmpPKCS11.C_GetTokenInfo(slot);
					LogWrapper.log(log, Level.INFO,
							"Token manufacturer: "
									+ String.valueOf(tokenInfo.manufacturerID)
											.trim()
									+ ", model: "
									+ String.valueOf(tokenInfo.model).trim());

					if ((tokenInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0)
						LogWrapper.log(log, Level.INFO, "Token is present");
					else
						LogWrapper.log(log, Level.INFO, "Missing token");

					// Token capabilities: enumerate the mechanisms the token
					// actually supports.
					long[] mechs = tmpPKCS11.C_GetMechanismList(slot);
					Set<String> present = new HashSet<>();
					StringBuilder sb = new StringBuilder(
							"Token mechanisms (" + mechs.length + "):");
					for (long m : mechs) {
						String name = Functions.getMechanismName(m);
						present.add(name);
						try {
							CK_MECHANISM_INFO mi = tmpPKCS11.C_GetMechanismInfo(slot, m);
							sb.append("\n  ").append(name)
									.append("  keySize ").append(mi.ulMinKeySize)
									.append('-').append(mi.ulMaxKeySize)
									.append("  flags 0x")
									.append(Long.toHexString(mi.flags));
						} catch (PKCS11Exception e) {
							sb.append("\n  ").append(name)
									.append("  (C_GetMechanismInfo failed: 0x")
									.append(Long.toHexString(e.getErrorCode()))
									.append(')');
						}
					}
					LogWrapper.log(log, Level.INFO, sb.toString());

					// Drop any configured disabledMechanisms entry this token
					// does not actually offer.
					List<String> keep = new ArrayList<>();
					List<String> dropped = new ArrayList<>();
					if (null != disabledMechanisms && !disabledMechanisms.trim().isEmpty()) {
						LogWrapper.log(log, Level.INFO,
								"Filtering disabledMechanisms by token capabilities");
						for (String raw : disabledMechanisms.split("\\s*,\\s*")) {
							// Names are upper-cased so they can be compared with the CKM_ names
							// produced for the token's mechanisms. Duplicates are kept only once.
							String name = raw.trim().toUpperCase(Locale.ROOT);
							if (name.isEmpty())
								continue;
							if (present.contains(name)) {
								if (!keep.contains(name))
									keep.add(name);
							} else
								dropped.add(name);
						}
						if (!dropped.isEmpty())
							LogWrapper.log(log, Level.INFO,
									"Ignoring disabledMechanisms not offered by this token: "
											+ String.join(", ", dropped));
						// The static list is overwritten with its intersection with the token's
						// mechanisms. Later calls filter the already reduced list. For example,
						// "CKM_SHA1_RSA_PKCS,CKM_SHA256_RSA_PKCS" on a token offering only
						// CKM_SHA256_RSA_PKCS becomes "CKM_SHA256_RSA_PKCS". If nothing is kept,
						// the value becomes empty and the provider config omits the
						// disabledMechanisms block.
						disabledMechanisms = String.join(",", keep);
					}
				}
			}
		} catch (Exception ex) {
			LogWrapper.logException(log, ex);
			return new long[0];
		}
		// The full present-slot list is returned even when PKCS11_SLOT is set. The fixed slot only
		// limits which slots are inspected and logged here; the caller filters again.
		return slotList;
	}

	/**
	 * Generates RSA self signed certificate for testing and demo purposes
	 * 
	 * @param dn
	 *            RSA public key subject distinguished name
	 * @param pair
	 *            RSA key pair
	 * @param days
	 *            how many days certificate is valid from today
	 * @param algorithm
	 *            Signature algorithm (SHA256withRSA, SHA512withRSA etc)
	 * @param sn
	 *            Certificate serial number
	 * @return generated RSA self signed certificate for testing,
	 * @throws GeneralSecurityException
	 *             If error happens
	 * @throws IOException
	 */
	public static X509Certificate generateCertificate(String dn, KeyPair pair,
			int days, String algorithm, BigInteger sn)
			throws GeneralSecurityException, IOException {
		PrivateKey privkey = pair.getPrivate();
		X509CertInfo info = new X509CertInfo();
		Instant from = Instant.now();
		// For example, days = 365 gives a validity from now until now plus 365 × 24 hours.
		Instant to = from.plus(days, ChronoUnit.DAYS);
		CertificateValidity interval = new CertificateValidity(
				Date.from(from), Date.from(to));
		// A null serial becomes a random non-negative 64-bit value, between 0 and 2^64-1.
		if (null == sn)
			sn = new BigInteger(64, new SecureRandom());
		X500Name owner = new X500Name(dn);

		info.set("validity", interval);
		info.set("serialNumber", new CertificateSerialNumber(sn));
		info.set("subject", owner);
		info.set("issuer", owner);
		info.set("key", new CertificateX509Key(pair.getPublic()));
		info.set("version", new CertificateVersion(CertificateVersion.V3));
		// RSAEncryption is only a placeholder. The first signature reveals the real AlgorithmId
		// for the chosen algorithm, and the certificate is rebuilt and re-signed so the inner
		// algorithm field matches the outer signature.
		AlgorithmId algo = new AlgorithmId(AlgorithmId.RSAEncryption_oid);
		info.set("algorithmID", new CertificateAlgorithmId(algo));

		// Sign the cert to identify the algorithm that's used.
		X509CertImpl cert = new X509CertImpl(info);
		cert.sign(privkey, algorithm);

		// Update the algorithm, and resign.
		algo = (AlgorithmId) cert.get(X509CertImpl.SIG_ALG);
		info.set(CertificateAlgorithmId.NAME + "."
				+ CertificateAlgorithmId.ALGORITHM, algo);
		cert = new X509CertImpl(info);
		cert.sign(privkey, algorithm);
		return cert;
	}

	/**
	 * Initializes keystore provider to read and interact with digital signature
	 * tokens supporting PKCS#12 format
	 * 
	 * @throws KeyStoreException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private void initializePKCS12KeyStore() throws KeyStoreException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException {
		LogWrapper.log(log, Level.INFO, "Initializing PKCS12 security provider");
		if (null != prov) {
			prov = null;
			provKeyStore = null;
			System.gc();
		}

		provKeyStore = KeyStore.getInstance("PKCS12");

		// In PKCS12 mode, PKCS11_DLL holds the path of the keystore file, and ETOKEN_PASS is its
		// store password.
		try (InputStream is = new FileInputStream(PKCS11_DLL)) {
			provKeyStore.load(is, ETOKEN_PASS.toCharArray());
		}
		prov = provKeyStore.getProvider();
	}

	/**
	 * Initializes keystore provider to read and interact with digital signature
	 * tokens supporting Windows registry SunMSCAPI provider
	 * 
	 * @throws NoSuchProviderException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException 
	 */
	private void initializeSunMSCAPIKeyStore() throws NoSuchProviderException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		LogWrapper.log(log, Level.INFO,
				"Initializing SunMSCAPI security provider");
		if (null != prov) {
			prov = null;
			provKeyStore = null;
			System.gc();
		}
		// In SunMSCAPI mode, PKCS11_DLL names the Windows keystore. A null or empty value selects
		// "Windows-MY".
		String ksName = (null != PKCS11_DLL) && (!PKCS11_DLL.isEmpty())
				? PKCS11_DLL
				: "Windows-MY";
		LogWrapper.log(log, Level.INFO, "Opening " + ksName);
		provKeyStore = KeyStore.getInstance(ksName, "SunMSCAPI");
		provKeyStore.load(null, null);
		prov = provKeyStore.getProvider();
	}

	/**
	 * Checks if the registered SunPKCS11 provider supports configure(String)
	 *
	 * @return true if the configure method is found; false otherwise
	 */
	private boolean isJavaGreaterOrEquals9() {
		LogWrapper.log(log, Level.INFO, "Checking JAVA version for PKCS11 Provider");
		try {
			// Presence of configure(String) is detected instead of parsing the Java version.
			// Returns false when no SunPKCS11 provider is registered.
			Provider provider = Security.getProvider(SUN_PKCS11_PROVIDERNAME);
			if(provider == null) return false;
			Method configureMethod = provider.getClass().getMethod(
					"configure", new Class[] { String.class });
			return configureMethod != null;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Creates the SunPKCS11 provider from the given configuration, using
	 * configure() on Java >= 9 or the InputStream constructor otherwise
	 *
	 * @param configString
	 *                PKCS#11 configuration
	 * 
	 * @return the Provider instance
	 * @throws IllegalStateException
	 *             if the provider cannot be created
	 */
	protected Provider createPKCS11Provider(String configString) {
		Provider provider = null;
		LogWrapper.log(log, Level.INFO, "Using PKCS11 Provider config: \n" + configString);
		if (isJavaGreaterOrEquals9()) {
			provider = getProviderJavaGreaterOrEquals9(configString);
		} else {
			provider = getProviderJavaLowerThan9(configString);
		}
		
		if (provider == null){
			throw new IllegalStateException("Unable to create PKCS11 provider");
		}
		return provider;
	}
	
	private Provider getProviderJavaLowerThan9(String configString) {
		LogWrapper.log(log, Level.INFO, "Creating PKCS11 Provider for JAVA < 9");
		// The configuration is encoded with the platform default charset.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(configString.getBytes())) {
			Class<?> sunPkcs11ProviderClass = Class.forName(SUN_PKCS11_CLASSNAME);
			Constructor<?> constructor = sunPkcs11ProviderClass
					.getConstructor(new Class[] {InputStream.class});
			return (Provider)constructor.newInstance(bais);
		} catch (Exception e) {
			throw new IllegalStateException("Unable to instantiate PKCS11 (JDK < 9) ", e);
		}
	}

	private Provider getProviderJavaGreaterOrEquals9(String configString) {
		LogWrapper.log(log, Level.INFO, "Creating PKCS11 Provider for JAVA >= 9");
		try {
			Provider provider = Security.getProvider(SUN_PKCS11_PROVIDERNAME);
			Method configureMethod = provider.getClass()
					.getMethod("configure", new Class[] { String.class });
			// The "--" prefix makes configure treat the argument as inline configuration text
			// rather than a file name.
			return (Provider) configureMethod.invoke(provider,
					new Object[] { "--" + configString });
		} catch (Exception e) {
			throw new IllegalStateException(
					"Unable to instantiate PKCS11 (JDK >= 9)",
					e);
		}
	}

	/**
	 * Cleanup PKCS11 provider (SunPKCS11) using java reflection
	 * 
	 * @throws IllegalAccessException 
	 * @throws NoSuchFieldException 
	 * @throws IllegalArgumentException 
	 * @throws SecurityException 
	 */
	protected void cleanupPKCS11Provider() throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		if (null != prov) {
			LogWrapper.log(log, Level.INFO, "Releasing existing PKCS11 security provider");
			// Reading the internal field requires prov to be a SunPKCS11 instance. Field.get
			// throws IllegalArgumentException for any other provider.
			Field f = SunPKCS11.class.getDeclaredField("p11");
			f.setAccessible(true);
			PKCS11 pkcs11 = (PKCS11)f.get(prov);
			// Finalize the module only when no signing certificate or session is in use;
			// otherwise only the signing session is closed.
			if((null == signCert) && (-1L == signSession))
			{
				try {
					// Remove the current provider's info from moduleMap.
					Field privateStaticField = PKCS11.class.getDeclaredField("moduleMap");
					privateStaticField.setAccessible(true);
					@SuppressWarnings("rawtypes")
					Map moduleMap = (Map)(privateStaticField.get(pkcs11));
					// The static module map is cleared before C_Finalize, so no later lookup in
					// the map can hand out this finalized module instance.
					moduleMap.clear();
					LogWrapper.log(log, Level.INFO, "Cleared module map of the provider");

					pkcs11.C_Finalize(PKCS11Constants.NULL_PTR);
				} catch (PKCS11Exception e) {
					// PKCS11 C_Finalize
					throw new IllegalStateException("Provider cleanup failed", e);
				}
			} else if(-1L != signSession)
			{
				closeSession(pkcs11, signSession);
			}
			// The provider is cleared and deregistered before the fields are reset. A following
			// initialization then starts with no provider, certificate, key or alias.
			prov.clear();
			if (null != Security.getProvider(prov.getName()))
				Security.removeProvider(prov.getName());
			try {
				prov = null;
				signCert = null;
				signPk = null;
				signCertAlias = null;
			} catch (Throwable e) {
				throw new IllegalStateException("PKCS11 Provider cleanup failed");
			}
		}
	}
	
	/**
	 * Initializes PKCS11 token provider
	 * 
	 * @param nextSlotIdx
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	private int initializePKCS11ProviderKeyStore(int nextSlotIdx)
			throws IOException, KeyStoreException, NoSuchFieldException,
			IllegalAccessException, NoSuchAlgorithmException,
			CertificateException {
		LogWrapper.log(log, Level.INFO, "Initializing PKCS11 security provider");
		cleanupPKCS11Provider();

		LogWrapper.log(log, Level.INFO, "Getting Slot list with tokens...");
		long[] occupiedSlots = getSlotsWithTokens(PKCS11_DLL);
		if (null != occupiedSlots)
			LogWrapper.log(log, Level.INFO,
					"Slot list with tokens: " + Arrays.toString(occupiedSlots));
		else
			LogWrapper.log(log, Level.INFO, "Slot list is empty");

		if ((null != occupiedSlots) && (occupiedSlots.length > 0)) {
			for (int k = 0; k < occupiedSlots.length; k++) {
				// A value of -1 evaluates every slot from the start. A value of 0 or more skips
				// all indices up to and including it, so the search resumes after the last tried
				// slot. Any other negative value skips every slot, and the method then returns -1.
				if (-1 == nextSlotIdx) {
					// no next slot index evaluate all slots sequentially
				} else if (nextSlotIdx >= 0) {
					// start evaluating after the given slot index
					if (k <= nextSlotIdx)
						continue;
				} else
					continue;
				LogWrapper.log(log, Level.INFO,
						"Evaluating slot index: " + k);
				// Slot IDs are unsigned on the token side, so large slot numbers look negative as
				// a Java long. An unsigned compare keeps them equal to the configured value.
				// PKCS11_SLOT of -1 means any slot.
				if ((-1L == PKCS11_SLOT) || (0 == Long
						.compareUnsigned(occupiedSlots[k], PKCS11_SLOT))) {
					LogWrapper.log(log, Level.INFO,
							"Checking slot index: " + k);
					// The random UUID gives each created provider a distinct name.
					// Security.addProvider does nothing when a provider with the same name is
					// already installed, so reusing a name on reinitialization would leave the new
					// provider unregistered.
					String pkcs11Config = "name=" + ETOKEN + "-"
							+ UUID.randomUUID() + "\n" + "library="
							+ PKCS11_DLL + "\n" +
							(PKCS11_USE_SLOT_INDEX ? ("slotListIndex=" + k)
									: ("slot="
											+ occupiedSlots[k]))
							+ (StringUtils.isNullOrEmptyString(disabledMechanisms)?"":"\n" +
								"disabledMechanisms = {" + "\n" +
								String.join(System.lineSeparator(), disabledMechanisms.split("\\s*,\\s*")) + "\n" +
								"}")
							+ "\n" +
							// strange, but enables infoStream
							"showInfo="
							+ (LogWrapper.getLogLevel()
									.compareTo(Level.DEBUG) >= 0
											? "true"
											: "false");
					LogWrapper.log(log, Level.DEBUG, pkcs11Config);
					prov = createPKCS11Provider(pkcs11Config);

					Security.addProvider(prov);

					if (null != signCertPath) {
						// signing certificate is taken from file
						signSession = -1L;
						signPk = null;
						signCert = null;
						CertificateFactory fact = CertificateFactory
								.getInstance("X.509");
						File file = new File(signCertPath);
						// The whole certificate file is read in one call. The length is cast to
						// int, and a short read throws instead of parsing truncated data.
						byte[] bFile = new byte[(int) file.length()];
						try (FileInputStream fileInputStream = new FileInputStream(file)) {
							if(fileInputStream.read(bFile) != file.length())
								throw new IllegalStateException("Error reading signing certificate");
						}
						ByteArrayInputStream certis = new ByteArrayInputStream(
								bFile);
						X509Certificate foundcer = (X509Certificate) fact
								.generateCertificate(certis);
						if (null != foundcer) {
							signCert = foundcer;
						} else
							throw new IllegalStateException("Error loading signing certificate");

						PKCS11 pkcs11 = null;
						try {
							Field f = SunPKCS11.class.getDeclaredField("p11");
							f.setAccessible(true);
							pkcs11 = (PKCS11) f.get(prov);
						} catch (NoSuchFieldException
								| IllegalAccessException e) {
							throw new RuntimeException(
									"Failed to access PKCS11", e);
						}
						// open a logged in session on this slot to search for
						// the private key matching the signing certificate
						long session = openSession(pkcs11, occupiedSlots[k],
								ETOKEN_PASS.toCharArray());
						// The session is remembered so that cleanupPKCS11Provider closes it
						// instead of finalizing the whole module while a signing key depends on
						// it.
						signSession = session;
						List<PrivateKeyInfo> pkeys = locatePrivateKeys(pkcs11,
								session);
						for (PrivateKeyInfo pkinfo : pkeys) {
							// Keys are matched by CKA_ID
							if (null == pkinfo.id) {
								LogWrapper.log(log, Level.INFO,
										"Skipping handle " + pkinfo.handle
												+ " (CKA_ID unreadable), cannot match against signing certificate");
								continue;
							}
							PrivateKey testPk = loadPrivateKey(prov, pkcs11,
									session, null, pkinfo.id);
							if (null == testPk) {
								LogWrapper.log(log, Level.WARN,
										"Failed to load private key id: "
												+ PrivateKeyInfo
														.bytesToHex(pkinfo.id));
								continue;
							}
							try {
								// The fixed payload is signed with the candidate key and verified
								// with the file certificate's public key. Only the matching key
								// pair passes. Both sides use SHA256withRSA, so only RSA keys can
								// match.
								byte[] signBytes = "qwerty".getBytes();
								byte[] digitalSignature = signData(signBytes,
										testPk);
								if (verifySig(signBytes,
										signCert.getPublicKey(),
										digitalSignature)) {
									LogWrapper.log(log, Level.INFO,
											"Selecting CKA_ID:"
													+ PrivateKeyInfo.bytesToHex(pkinfo.id)
													+ ", CKA_LABEL: "
													+ pkinfo.label
													+ ", Key Algorithm: "
													+ testPk.getAlgorithm()
													+ ", private key for signing");
									signPk = testPk;
									break;
								} else {
									// Signature mismatch for different
									// reasons -
									// mainly because there is no matching
									// key
									// pair in the session or due to
									// different
									// certificate
									LogWrapper.log(log, Level.INFO,
											"Skipping CKA_ID:"
													+ PrivateKeyInfo.bytesToHex(pkinfo.id)
													+ ", CKA_LABEL: "
													+ pkinfo.label
													+ ", Key Algorithm: "
													+ testPk.getAlgorithm()
													+ ", because signing certificate doesnt match private key");
								}
							} catch (Exception ex) {
								LogWrapper.logException(log, ex);
							}
						}
						// Reaching here means every readable key was tried and none verified
						// against the certificate. The warning reports how many keys were
						// checked, including skipped ones, and the caller goes on to the next slot.
						if (null == signPk)
							LogWrapper.log(log, Level.WARN,
									"No private key on the token matches the signing certificate <"
											+ signCert
													.getSubjectX500Principal()
											+ ">; checked " + pkeys.size()
											+ " key(s)");
						// Returns the slot index, not the slot number. The caller passes it back
						// to resume the search after this slot.
						return k;
					} else {
						// signing certificate is read from the token
						provKeyStore = KeyStore.getInstance(
								SUN_PKCS11_KEYSTORE_TYPE, prov);
						AuthProvider authProvider = (AuthProvider) prov;
						// Token login is driven by this handler. provKeyStore.load(null, null)
						// makes the provider request a PIN, and ETOKEN_PASS is supplied on the
						// first PasswordCallback.
						authProvider.setCallbackHandler(new CallbackHandler() {
							@Override
							public void handle(Callback[] callbacks)
									throws IOException,
									UnsupportedCallbackException {
								for (Callback c : callbacks) {
									if (c instanceof PasswordCallback) {
										((PasswordCallback) c).setPassword(
												ETOKEN_PASS.toCharArray());
										return;
									}
								}
								// Reached only when no PasswordCallback was passed. The exception
								// aborts the login.
								throw new IllegalStateException(
										"No password callback");
							}
						});
						provKeyStore.load(null, null);
						return k;
					}
				}
			}
			LogWrapper.log(log, Level.INFO,
					"No more tokens to check in the slot list");
			return -1;
		} else
			throw new IOException("No valid security token found");
	}

	/**
	 * Initializes security token provider
	 * 
	 * @param nextSlotIdx
	 *            index of the slot to evaluate for the PKCS11 compatible token
	 * @return index of the initialized slot or -1 if there are no further
	 *         tokens to evaluate
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private int initializeProviderKeyStore(int nextSlotIdx)
			throws IOException, GeneralSecurityException, NoSuchFieldException,
			IllegalAccessException {
		if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS11)) {
			return initializePKCS11ProviderKeyStore(nextSlotIdx);
		} else if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS12)) {
			// PKCS12 and SunMSCAPI have a single store. Only the first call (-1) opens it and
			// returns 0. Any later call returns -1 and ends the search loop.
			if (nextSlotIdx == -1) {
				initializePKCS12KeyStore();
				return 0;
			}
		} else if (PROVIDER_TYPE.equals(PROVIDER_TYPES.SunMSCAPI)) {
			if (nextSlotIdx == -1) {
				initializeSunMSCAPIKeyStore();
				return 0;
			}
		} else
			throw new IllegalStateException("Invalid Provider Type");
		return -1;// no further tokens to evaluate
	}

	/**
	 * Checks if provider singing certificate is of the required parameters
	 *
	 * @param cert
	 *            certificate to be checked
	 * @param alias
	 *            alias of the certificate
	 * @return true if alias is signing certificate; false otherwise
	 * @throws KeyStoreException
	 * @throws CertificateParsingException
	 */
	protected boolean checkSignCertOrAlias(X509Certificate cert, String alias)
			throws KeyStoreException, CertificateParsingException {
		throw new UnsupportedOperationException(
				"This method should be implemented in subclasses");
	}

	/**
	 * Signs data using the provided private key.
	 *
	 * @param data The data to sign.
	 * @param key  The private key to use for signing.
	 * @return The signature.
	 * @throws Exception If any cryptographic operation fails.
	 */
	private byte[] signData(byte[] data, PrivateKey key) throws Exception {
		// The provider is picked when initSign sees the key, so a token-backed key is served by
		// the registered token provider.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(key);
		signer.update(data);
		return signer.sign();
	}

	/**
	 * Verifies the signature of data using the provided public key.
	 *
	 * @param data The original data.
	 * @param key  The public key to use for verification.
	 * @param sig  The signature to verify.
	 * @return True if the signature is valid, false otherwise.
	 * @throws Exception If any cryptographic operation fails.
	 */
	private boolean verifySig(byte[] data, PublicKey key, byte[] sig) throws Exception {
		// Use the same algorithm as in signing
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initVerify(key);
		signer.update(data);
		return signer.verify(sig);
	}

	/**
	 * Locates provider certificate and private key for signing
	 * 
	 * @param keyStore
	 *            provider keystore
	 * @throws KeyStoreException
	 */
	private boolean locateProviderSigningCertificate(KeyStore keyStore)
			throws KeyStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException, CertificateException, IOException {
		LogWrapper.log(log, Level.INFO, "Listing Provider KeyStore certificates");
		List<String> aliases = Collections.list(keyStore.aliases());
		signCert = null;
		signPk = null;
		signCertAlias = null;

		if (aliases.isEmpty())
			LogWrapper.log(log, Level.ERROR, "No entries available in this keystore");
		else
			LogWrapper.log(log, Level.INFO, "Number of KeyStore aliases: " + aliases.size());
		for (String alias : aliases) {
			LogWrapper.log(log, Level.INFO, "Found keystore alias: "
					+ alias);
			// Only PKCS12 needs a key password. For the PKCS11 keystore, login already happened
			// through the callback handler, so null is passed.
			Key testKey = keyStore.getKey(alias,
					PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS12)
							? ETOKEN_PASS.toCharArray()
							: null);
			if (testKey instanceof PrivateKey) {
				PrivateKey testPk = (PrivateKey) testKey;
				X509Certificate testCert = (X509Certificate) keyStore
						.getCertificate(alias);
				// Signing uses RSA, so an entry whose certificate carries another key type (EC,
				// for example) is passed over and the scan goes on.
				if (null != testCert && testCert.getPublicKey() instanceof RSAPublicKey) {
					LogWrapper.log(log, Level.INFO,
							"<" + alias + "> certificate subject DN: "
									+ testCert.getSubjectX500Principal()
									+ ", serial: "
									+ testCert.getSerialNumber().toString(16));
					RSAPublicKey rsaPk = (RSAPublicKey) testCert.getPublicKey();
					LogWrapper.log(log, Level.INFO,
							"<" + alias
									+ "> certificate key pair found. algorithm="
									+ testPk.getAlgorithm() + ", key size="
									+ rsaPk.getModulus().bitLength());

					// A configured ETOKEN_ALIAS match short-circuits the check. Every other
					// private-key alias goes to checkSignCertOrAlias, which subclasses must
					// override.
					if ((null != ETOKEN_ALIAS && alias.equals(ETOKEN_ALIAS))
							|| checkSignCertOrAlias(testCert, alias)) {
						// Among the accepted entries, the certificate with the latest notAfter
						// wins. Ties keep the one found first.
						if ((null == signCert)
								|| signCert.getNotAfter().before(
										testCert.getNotAfter())) {
							// compatible certificate for authentication found
							LogWrapper.log(log, Level.INFO,
									"Selecting " + alias
											+ " certificate for signing");
							signCert = testCert;
							signPk = testPk;
							signCertAlias = alias;
						} else
							LogWrapper.log(log, Level.INFO,
									"Currently selected certificate is newer than this "
											+ alias + " certificate");
					} else if (null != ETOKEN_ALIAS)
						LogWrapper.log(log, Level.INFO,
								"Skipping <" + alias
										+ "> container name does not match");
					else
						LogWrapper.log(log, Level.INFO,
								"Skipping <" + alias + "> not compatible");
				}
			}
			// The chain is logged for every alias, including entries without a private key.
			if (null != alias) {
				Certificate[] chain = keyStore.getCertificateChain(alias);
				LogWrapper.log(log, Level.DEBUG, "-------------------------" + System.lineSeparator() + "Certificate chain for alias: " + alias);
				// entries without a key have no chain
				if (null != chain) {
					for (int i = 0; i < chain.length; i++) {
						LogWrapper.log(log, Level.DEBUG, chain[i].toString());
					}
				}
			}
		}
		return ((null != signCert) && (null != signPk));
	}

	/**
	 * Initializes cryptographic subsystem
	 * 
	 * @param reason
	 *            reason for the reinitialization or null if first time being
	 *            initialized
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	public void initialize(String reason) throws IOException,
			GeneralSecurityException, IllegalAccessException,
			NoSuchFieldException {
		if (null != reason)
			LogWrapper.log(log, Level.INFO,
					"Reinitializing Crypto (" + reason + ")");
		else
			LogWrapper.log(log, Level.INFO, "Initializing Crypto");

		if (WITH_SIGNING) {
			LogWrapper.log(log, Level.INFO, "Signing enabled");
			String disabled = Security
					.getProperty("jdk.certpath.disabledAlgorithms");
			LogWrapper.log(log, Level.DEBUG,
					"jdk.certpath.disabledAlgorithms : "
							+ (disabled != null ? disabled : "not provided"));
			// Only a warning is logged. Initialization continues even when SHA1withRSA is
			// disabled.
			if (disabled != null && disabled.contains("SHA1withRSA")) {
				LogWrapper.log(log, Level.WARN,
						"SHA1withRSA is disabled in jdk.certpath.disabledAlgorithms, this can have effect in PKIXCertificateValidationProvider\n"
								+ "You might need to run\n"
								+ "$sudo update-crypto-policies --set LEGACY\n"
								+ "on your machine");
			}
			if (PROVIDER_TYPES.TEST == PROVIDER_TYPE) {
				// this is chosen for testing and demo purposes
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				// A new 2048-bit pair and a self-signed certificate with a random serial are made
				// on every initialization. No token is used.
				keyGen.initialize(2048, new SecureRandom("test".getBytes()));
				KeyPair keypair = keyGen.generateKeyPair();
				X509Certificate selfSignedCertificate = generateCertificate(
						"CN=Test, L=Vilnius, C=LT", keypair, 365,
						"SHA256withRSA", null);
				setSigningProps(selfSignedCertificate, keypair);
			} else if ((PROVIDER_TYPES.DEMO == PROVIDER_TYPE)
					|| (PROVIDER_TYPES.DEMO_PSS == PROVIDER_TYPE)) {
				// this is chosen for testing and demo purposes
				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
				// DEMO and DEMO_PSS use the fixed DEMO_SUBJ subject and DEMO_SN serial, so the
				// certificate identity is the same on each run.
				keyGen.initialize(2048, new SecureRandom("demo".getBytes()));
				KeyPair keypair = keyGen.generateKeyPair();
				X509Certificate selfSignedCertificate = generateCertificate(
						DEMO_SUBJ, keypair, 365, "SHA256withRSA", DEMO_SN);
				setSigningProps(selfSignedCertificate, keypair);
			} else {
				int nextSlotIdx = -1;// unset value evaluates all available
										// slots for tokens
				do {
					// Each pass tries the next slot. The search ends on the first slot that yields
					// a certificate and key, or when -1 signals that no slots remain.
					nextSlotIdx = initializeProviderKeyStore(nextSlotIdx);
					if (nextSlotIdx >= 0) {
						LogWrapper.log(log, Level.INFO,
								"Slot List Index: " + nextSlotIdx
										+ ", Provider Information:"
										+ System.lineSeparator()
										+ prov.getInfo());
						LogWrapper.log(log, Level.DEBUG,
								prov.getServices().toString());
						// This branch is taken only after a file certificate has been matched with
						// a token key. TLS then always presents that single certificate and key,
						// whatever the server requests.
						if ((null != signCertPath) && (null != signCert)
								&& (null != signPk)) {
							// override key manager with definite certificate and
							// private key so it will always use a valid provided
							// certificate and private key.
							X509ExtendedKeyManager kmtranslator = new X509ExtendedKeyManager() {
								@Override
								public String chooseClientAlias(
										String[] keyType,
										Principal[] issuers, Socket socket) {
									// A fixed alias is returned because getPrivateKey and
									// getCertificateChain ignore the alias and always return the
									// signing pair.
									return "HARDWARE_TOKEN_ALIAS";
								}

								@Override
								public PrivateKey getPrivateKey(String alias) {
									return signPk;
								}

								@Override
								public X509Certificate[] getCertificateChain(
										String alias) {
									return new X509Certificate[] { signCert };
								}

								@Override
								public String[] getClientAliases(
										String keyType, Principal[] issuers) {
									return new String[] {
											"HARDWARE_TOKEN_ALIAS" };
								}

								@Override
								public String chooseServerAlias(
										String keyType, Principal[] issuers,
										Socket socket) {
									// The key manager is used only on the client side, so no
									// server alias is ever offered.
									return null;
								}

								@Override
								public String[] getServerAliases(
										String keyType, Principal[] issuers) {
									return null;
								}
							};

							SSLContext sslContext = SSLContext
									.getInstance("TLS");
							sslContext.init(new KeyManager[] { kmtranslator },
									null, null);
							sslSocketFactory = sslContext.getSocketFactory();
							LogWrapper.log(log, Level.INFO,
									"Signing certificate private key found, stopping search");
							break;
						} else if (null != provKeyStore
								&& locateProviderSigningCertificate(
										provKeyStore)) {
							LogWrapper.log(log, Level.INFO,
									"KeyManagerFactory default algorithm: "
											+ KeyManagerFactory
													.getDefaultAlgorithm());
							KeyManagerFactory keyFactory = KeyManagerFactory
									.getInstance(
											KeyManagerFactory
													.getDefaultAlgorithm());
							// ETOKEN_PASS is passed as the key password to the default key manager
							// factory.
							keyFactory.init(provKeyStore, ETOKEN_PASS.toCharArray());
							KeyManager[] km = keyFactory.getKeyManagers();

							// The cast requires the first key manager of the default factory to be
							// an X509ExtendedKeyManager.
							final X509ExtendedKeyManager origkm = (X509ExtendedKeyManager) km[0];
							// override key manager with definite certificate
							// and
							// private key if possible, otherwise rely on the
							// provided
							// key manager.
							// e.g. issuer certificate is different, when SSL
							// client certificate differs from signing
							// certificate
							X509KeyManager kmtranslator = new X509ExtendedKeyManager() {
								@Override
								public String chooseClientAlias(
										String[] keyType,
										Principal[] issuers, Socket socket) {
									// A TLS 1.3 server may name no certificate authorities, so
									// issuers is null; that request, like one without a match,
									// goes to the default key manager.
									if ((null != signCert)
											&& (null != signCertAlias) && (null != issuers)) {
										LogWrapper.log(log, Level.INFO,
												"Choosing SSL certificate issuer - " + signCert
												.getIssuerX500Principal()
												+ " from the list");
										LogWrapper.log(log, Level.INFO,
												Arrays.toString(issuers));
										// The selected signing alias is offered only when the
										// server accepts its issuer. Any other request falls
										// through to the default key manager's choice.
										for (Principal p : issuers) {
											if (p.equals(signCert
													.getIssuerX500Principal())) {
												LogWrapper.log(log, Level.INFO,
														"Providing matching SSL client keystore alias - "
																+ signCertAlias);
												return signCertAlias;
											}
										}
									}
									// The error is logged only when no signing certificate file is
									// configured. With a file, falling back to the default alias
									// is expected.
									if (null == signCertPath)
										LogWrapper.log(log, Level.ERROR,
												"Unable to locate SSL client keystore alias");
									return origkm.chooseClientAlias(keyType,
											issuers, socket);
								}

								@Override
								public String chooseServerAlias(
										String keyType, Principal[] issuers,
										Socket socket) {
									return origkm.chooseServerAlias(keyType,
											issuers, socket);
								}

								@Override
								public X509Certificate[] getCertificateChain(
										String alias) {
									return origkm.getCertificateChain(alias);
								}

								@Override
								public String[] getClientAliases(
										String keyType, Principal[] issuers) {
									return origkm.getClientAliases(keyType,
											issuers);
								}

								@Override
								public PrivateKey getPrivateKey(String alias) {
									return origkm.getPrivateKey(alias);
								}

								@Override
								public String[] getServerAliases(
										String keyType, Principal[] issuers) {
									return origkm.getServerAliases(keyType,
											issuers);
								}
							};
							SSLContext sslContext = SSLContext
									.getInstance("TLS");
							sslContext.init(new KeyManager[] { kmtranslator },
									null, null);
							sslSocketFactory = sslContext.getSocketFactory();
							LogWrapper.log(log, Level.INFO,
									"Signing certificate private key found found, stopping search");
							break;
						}
					}
				} while (nextSlotIdx >= 0);
				// This also covers the PKCS12 and SunMSCAPI stores, where
				// locateProviderSigningCertificate may find nothing.
				if (null == signCert || null == signPk) {
					throw new IllegalStateException(
							"Unable to acquire valid signing certificate or private key");
				}
			}
		}
		LogWrapper.log(log, Level.INFO, "Crypto init done");
	}

	/**
	 * Disables crypto provider
	 * 
	 * @throws NoSuchFieldException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public void cleanupProvider() throws NoSuchFieldException,
			SecurityException, IllegalArgumentException, IllegalAccessException {
		if (PROVIDER_TYPE.equals(PROVIDER_TYPES.PKCS11)) {
			cleanupPKCS11Provider();
		}
	}
}
