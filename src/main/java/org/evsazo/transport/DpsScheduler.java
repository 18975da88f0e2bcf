package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.server.FileRepository;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.PasConfiguration;
import org.evsazo.server.ReservedFile;
import org.evsazo.xml.XmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public abstract class DpsScheduler {
	

	public static final String MODE_FILE = "FILE";
	public static final String MODE_WWW = "WWW";
	public static final String MODE_REST = "REST";
	
    public static final String LOCAL_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final int DEFAULT_DPS_TIMEOUT = 30000;
	
	/**
	 * @return the fileRepo
	 */
	public FileRepository getFileRepo() {
		return filerepo;
	}


	public static String DPS_BASE_URL = null;
	public static String DPS_CONFIG_URL = null;
		
	public static Boolean USE_DPS_TIME = true;

	/**
	 * @return the pasConfig
	 */
	public PasConfiguration getPasConfiguration() {
		return pasconfig;
	}

	
	private HttpsTransport httpsTransport = null;	
	public static final String RESPONSE_TYPE_BINARY = "binary";
	public static final String RESPONSE_TAG = "response";
	public static final String RESPONSE_B64_TAG = "response_b64";
	
	/**
	 * @return the httpsTransport
	 */
	public HttpsTransport getHttpsTransport() {
		return httpsTransport;
	}

	
	protected DpsScheduler(HttpsTransport httpsTransport) {
		this.httpsTransport = httpsTransport;
		this.filerepo = createFileRepo();
	}

	public FileRepository createFileRepo() {
		LogWrapper.log(log, Level.INFO, "Initializing File Repository");
		return new FileRepository();
	}

	public byte[] sendXmlRequestGetByteArray(String uri, String requestXml, XmlContentProducer cp, int timeout) throws XPathExpressionException, IOException,
	        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
	        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		HttpURLConnection conn = httpsTransport.postXmlDpsRequest(DPS_BASE_URL + uri, requestXml, cp, timeout);
		return httpsTransport.getResponseAsByteArray(conn);
	}


	public String getFormattedServerTime() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
        LocalDateTime localDateTime = getServerTime();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOCAL_DATE_FORMAT_PATTERN);
        return localDateTime.format(formatter);
    }

	private static Logger log = LoggerFactory.getLogger(DpsScheduler.class);

	private static final PasConfiguration pasconfig  = new PasConfiguration();
	private FileRepository filerepo	= null;
		

	
	public void doSend(String fileName, String token) throws Exception{
		String sendType = pasconfig.getSendConfigurationValue("SendType").toString();
        if (sendType.equals(MODE_REST)) {
        	doSendRest(fileName, token);
        }
        else if (sendType.equals(MODE_WWW)) {
        	doSendWww(fileName, token);
        }
        else if(sendType.equals(MODE_FILE)) {
        	doSendFile(fileName, token);
        }
        else {
        	throw new IllegalStateException("Unsupported send type: "+sendType);
        }
	}
	
	public String getDpsRequest(String uri, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		return httpsTransport.getRequest(DPS_BASE_URL+"/"+uri, timeout);
	}
	
	public byte[] getDpsRequestBytes(String uri, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
			return httpsTransport.getRequestBytes(DPS_BASE_URL+"/"+uri, timeout);
	}

	public Document sendXmlRequestGetXmlDocument(String uri, String requestXml, XmlContentProducer cp, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		HttpURLConnection conn = httpsTransport.postXmlDpsRequest(DPS_BASE_URL + uri, requestXml, cp, timeout);
		if (null == conn.getHeaderField("Content-Type")) {
			LogWrapper.log(log, Level.INFO, "Unexpected response - header Content-Type is not provided");
			String responsetext = httpsTransport.getResponseAsString(conn);
			throw new IllegalStateException("Unexpected response: " + responsetext + " from <" + conn.getURL() + ">");
		}
		
		if (conn.getHeaderField("Content-Type").contains("text/xml")) {
			byte[] respba = httpsTransport.getResponseAsByteArray(conn);
			if (null != respba) {
				LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
				return XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(respba));
			} else {
				throw new IllegalStateException("Unexpected empty response from <" + conn.getURL() + ">");
			}
		} else {
			LogWrapper.log(log, Level.INFO, "Unexpected response - header Content-Type is " + conn.getHeaderField("Content-Type") + ", but expected: text/xml");
			String responsetext = httpsTransport.getResponseAsString(conn);
			throw new IllegalStateException("Unexpected response: " + responsetext + " from <" + conn.getURL() + ">");
		}
	}

	public Map<String, Object> sendRestRequestGetJson(String uri, String requestXml, String correlationId, XmlContentProducer cp, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		HttpURLConnection conn = postRestDpsRequest(uri, requestXml, correlationId, cp, timeout);
		return checkDisResponseRest(conn);
	}

	protected byte[] decodeXmlFromRestResponse(Map<String, Object> json) throws SAXException, IOException,
        ParserConfigurationException {
		if (null != json && json.containsKey("data")) {
			Map<String, Object> data = (Map<String, Object>) json.get("data");
			if (null != data && data.containsKey("xmlb64")) {
				String baseEncodedXml = (String) data.get("xmlb64");
				if (null != baseEncodedXml && !baseEncodedXml.isEmpty()) {
					return Base64.getDecoder().decode(baseEncodedXml);
				}
			}
		}
		return null;
	}

	protected static String requireSimpleFileName(String fileName) {
		if (null == fileName || fileName.isEmpty()) {
			throw new IllegalArgumentException("Empty result file name");
		}
		if (!fileName.equals(new File(fileName).getName())
				|| fileName.contains("..") || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0
				|| fileName.indexOf('\u0000') >= 0) {
			throw new IllegalArgumentException("Unsafe result file name: " + fileName);
		}
		return fileName;
	}

	protected void checkDisResponseWWW(HttpURLConnection conn) throws SAXException, IOException,
        ParserConfigurationException, TransformerException {
		byte[] respba = getHttpsTransport().getResponseAsByteArray(conn);
		if (null != respba) {
			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
			Document resp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(respba));
			Element rdocroot = resp.getDocumentElement();
			if (rdocroot.getNodeName().equals("Result")) {
				String resultValue = XmlHelper.getCharacterDataFromElement(rdocroot);
				if (null != resultValue && !resultValue.isEmpty()) {
					throw new IllegalStateException("Unexpected result from <" + conn.getURL() + "> with value: " + resultValue);
				}
			} else {
				String rdocstr = XmlHelper.nodeToString(rdocroot);
				throw new IllegalStateException("Unexpected response from <" + conn.getURL() + "> with value: " + rdocstr);
			}
		} else {
			throw new IllegalStateException("Empty response, instead of expected Xml Document from <" + conn.getURL() + ">");
		}
	}
	
	protected Map<String, Object> checkDisResponseRest(HttpURLConnection conn) throws SAXException, IOException,
        ParserConfigurationException, TransformerException {
		byte[] respba = getHttpsTransport().getResponseAsByteArray(conn);
		if (null != respba) {
			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: " + conn.getURL(), respba);
			String responsetext = new String(respba, StandardCharsets.UTF_8);
			if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
				if (null != conn.getHeaderField("Content-Type") && conn.getHeaderField("Content-Type").contains("application/json")) {
					Map<String, Object> resp = (Map<String, Object>) XmlHelper.parseJson(responsetext);
					if (resp.containsKey("status") && resp.get("status").equals("Error")) {
						LogWrapper.log(log, Level.ERROR, responsetext);
					}
					return resp;
				} else {
					if (null == conn.getHeaderField("Content-Type")) {
						throw new IllegalStateException("Unexpected response <" + conn.getURL() + "> - header Content-Type is not provided " + conn.getHeaderField("Content-Type"));
					} else {
						throw new IllegalStateException("Unexpected response <" + conn.getURL() + "> - header Content-Type is " + conn.getHeaderField("Content-Type") + ", but expected: text/xml");
					}
				}
			} else {
				throw new IllegalStateException("Unexpected response <" + conn.getURL() + "> with status code: " + conn.getResponseCode() + " - " + conn.getResponseMessage() + " - " + responsetext);
			}
		} else {
			throw new IllegalStateException("Unexpected empty response <" + conn.getURL() + "> with status code: " + conn.getResponseCode());
		}
	}


	protected HttpURLConnection getRestDpsRequest(String uri, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException {
		return httpsTransport.getRestRequest(DPS_BASE_URL + uri, timeout);
	}
	
	protected HttpURLConnection postRestDpsRequest(String uri, String requestXml, String correlationId, XmlContentProducer cp, int timeout) throws XPathExpressionException, IOException,
        SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
        XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
		return httpsTransport.postXmlRestRequest(DPS_BASE_URL + uri, requestXml, correlationId, cp, timeout);
	}
	
	public abstract String doRegister() throws Exception;

	public abstract void doReceive(boolean continuous, String token) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, TransformerFactoryConfigurationError, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException;

	public abstract void dispatchReserved(ReservedFile reservedFile) throws XPathExpressionException, IOException, SAXException,
			ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException,
			GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException;

	protected abstract boolean parseDpsResponseSaveResultWWW(byte[] respBytes, String token) throws IOException, TransformerException, SAXException,
			ParserConfigurationException;

	protected abstract Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException;

	protected abstract void doSendWww(String fileName, String token) throws Exception;

	protected abstract void doSendFile(String fileName, String token) throws Exception;

	protected abstract boolean parseDpsResponseSaveResultRest(Map<String, Object> json, String token) throws Exception;

	protected abstract Map<String, Object> getNextMsgRest() throws Exception;

	protected abstract void doSendRest(String fileName, String token) throws Exception;
	
	protected abstract Map<String, Object> sendMessageToDpsSaveSignedResultRest(String rdocstr, String correlationId) throws Exception;

	public abstract LocalDateTime getServerTime() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, 
	ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException;
	
	public abstract String getDpsEndpSend();
	
	public abstract String getDpsEndpReceive();
	
	protected static boolean isSessionExpired(byte[] resp) {
		if (null == resp || 0 == resp.length) {
			return false;
		}
		// Only scan a small prefix; do not allocate a String for the whole body.
		int probeLen = Math.min(resp.length, 64 * 1024);
		String probe = new String(resp, 0, probeLen, StandardCharsets.UTF_8);
		return probe.contains("<span id=\"lblMessage\">") && probe.contains("sesija nebegalioja");
	}

	public abstract void handleRequest(String endPoint, String requestParam, String responseTypeParam, Map<String, Object> root) throws Exception;

	public abstract String doCreateSession() throws Exception;
	
	public abstract String doLogout() throws Exception;
	
	public abstract Map<String, Object> doGetSendConfig() throws Exception;
	
	public abstract Map<String, Object> doGetReceiveConfig() throws Exception;

	public abstract boolean doAddEvent(String eventCode, String eventText) throws Exception;


	public abstract String getDefaultSignType();

}
