/*
 * Runs a signed XML message exchange with a remote DPS service on top of DpsScheduler. For
 * outgoing messages, a document is taken from a reserved file or fetched from a configured web
 * URL, signed through the HTTPS transport and posted to the DPS send endpoint. The reply type
 * (CONTRL, AUTHRES or SYNRES) decides where the file goes, and the reply is recorded as a
 * SentFile. Receiving loops on a NextMsg request: it checks the signature and signer certificate
 * of each incoming message, stores it by file or HTTP POST according to the sender system's
 * ReceiveType, and answers with a CONTRL accept or an AUTHRES rejection, whose reply becomes the
 * next message handled. Each request signed here is stamped with getServerTime, which caches its
 * last clock check in lastSyncTime, and doGetSendConfig and doGetReceiveConfig install the JSON
 * settings that the other methods read by key.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.XMLConstants;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.evsazo.crypto.CryptoCore;
import org.evsazo.crypto.SignCryptoCore;
import org.evsazo.crypto.xml.VerifyXmlSignature;
import org.evsazo.exceptions.LimitReachedException;
import org.evsazo.server.ConsoleServlet;
import org.evsazo.server.LogWrapper;
import org.evsazo.server.ReceivedFile;
import org.evsazo.server.ReservedFile;
import org.evsazo.server.SentFile;
import org.evsazo.xml.DefaultXmlContentProducer;
import org.evsazo.xml.XmlHelper;
import org.bouncycastle.asn1.tsp.TSTInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * DpsScheduler implementation that handles the WWW and FILE flows; the REST hooks near the end
 * either throw or return false.
 */
public class LitasDpsTransport extends DpsScheduler {

	private static final String RESULT_SUCCESS_TAG = "success";
	private static final String RESULT_ERROR_TAG = "error";

	/**
	 * Values of the Msg Type attribute in DPS replies: CONTRL sends the file to SentPath and lets
	 * the WWW send loop continue, while AUTHRES and SYNRES send it to ErrorsPath.
	 */
	private static final String RESPONSE_CONTRL = "CONTRL";
	private static final String RESPONSE_AUTHRES = "AUTHRES";
	private static final String RESPONSE_SYNRES = "SYNRES";

	/**
	 * Instant of the last successful clock comparison in getServerTime; it is null until the first
	 * sync, and outside TEST the remote time query is skipped for an hour after it.
	 */
	private Instant lastSyncTime = null;

	private static Logger log = LoggerFactory.getLogger(LitasDpsTransport.class);

	/**
	 * Held only around the NextMsg request in doReceive, so concurrent receive calls on one
	 * instance never fetch a message at the same moment; accept and authres replies are sent
	 * without it.
	 */
	private final ReentrantLock receiveLock = new ReentrantLock();

    public LitasDpsTransport(HttpsTransport httpsTransport) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, XAdES4jException, ParseException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException {
    	super(httpsTransport);
	}

	@Override
	public String getDefaultSignType() {
		// Sign type handed to signXmlByType by every request this class signs.
		return "edoc";
	}

	// Escapes text taken from a received message before it is put back into reply XML
	private static String escapeXml(String value) {
		// A null value passes through as null, which string concatenation in the reply templates
		// then renders as the text null.
		if (null == value) {
			return null;
		}
		// The ampersand is replaced first so the & inside the &lt; and &gt; added afterwards is
		// not escaped again; for example "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Delivers only the verified Msg element, not the whole EDoc, to the sender system's
	 * destination. For WWW it is serialised as indented UTF-8 XML into a POST to SaveInURL, and
	 * that endpoint's answer is checked by checkDisResponseWWW. For FILE it is written to
	 * InPath/fileName through the file repository. doReceive calls this before sending the CONTRL
	 * accept, so an exception here means no accept is sent.
	 */
	protected void saveReceivedVerifiedFile(Element msg, String msgSystem, String fileName) throws IOException, TransformerException, SAXException, ParserConfigurationException {
		String receiveType = getPasConfiguration().getSystemConfigurationValue(msgSystem,"ReceiveType").toString();
		// Matching is exact and case-sensitive, so a setting of "www" ends in the
		// IllegalStateException at the bottom.
		if (receiveType.equals("WWW")) {
			String saveInURL = getPasConfiguration().getSystemConfigurationValue(msgSystem,"SaveInURL").toString();
			if (null == saveInURL || saveInURL.isEmpty()) {
				// An empty URL only logs and returns, so the message is delivered nowhere and the
				// caller still goes on to send the accept.
				LogWrapper.log(log, Level.INFO, "SaveInURL is not provided by "+msgSystem);
				return;
			}
			// Timeouts are configured in seconds as JSON numbers, which arrive as Double, and
			// intValue truncates before the conversion to milliseconds: 30.0 gives 30000 and 2.5
			// gives 2000.
			int sysrecvdistimeout = ((Double)getPasConfiguration().getSystemConfigurationValue(msgSystem,"ReceiveDISTimeout")).intValue()*1000;
			final HttpURLConnection conn = getHttpsTransport().createHttpRequest("POST", saveInURL, sysrecvdistimeout, getHttpsTransport().getCryptoCore().getSslFactory());
			conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);

			LogWrapper.logRequest(log, conn);

			// HttpURLConnection refuses to hand out a request body stream unless output is enabled
			// first.
			conn.setDoOutput(true);
            try(OutputStream outStream = conn.getOutputStream()) {
                try (OutputStreamWriter outWriter = new OutputStreamWriter(outStream, StandardCharsets.UTF_8)) {

        			TransformerFactory tf = TransformerFactory.newInstance();
        			// These attributes and the secure-processing feature limit external access
        			// while the DOM is serialised.
        			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        			tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        			// indent-number is understood by the JDK's built-in transformer factory and,
        			// with indent=yes below, yields two-space indentation.
        			tf.setAttribute("indent-number", Integer.valueOf(2));
        			Transformer transformer = tf.newTransformer();
        			transformer.setOutputProperty("omit-xml-declaration", "no");
        			transformer.setOutputProperty("method", "xml");
        			transformer.setOutputProperty("indent", "yes");
        			transformer.setOutputProperty("doctype-public", "yes");
        			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        			transformer.transform(new DOMSource(msg), new StreamResult(outWriter));

                    outStream.flush();
                }
            }

            // getResponseCode completes the request and blocks for the reply, so the body must
            // already be fully written and closed by the try blocks above.
            final int responseCode = conn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString()+"> "+responseCode);
            LogWrapper.logRequestResponse(log, conn);

            // parse response
            checkDisResponseWWW(conn);
		}
		else if (receiveType.equals("FILE")) {

			LogWrapper.log(log, Level.INFO, "======== Saving verified "+fileName);

			// The target path is InPath from this system's settings plus the generated file name,
			// which doReceive has already passed through requireSimpleFileName.
			final ReservedFile verifiedFile = getFileRepo().reserveFile(getPasConfiguration().getSystemConfigurationValue(msgSystem,"InPath").toString() + "/" + fileName);
            verifiedFile.clean();

			try (final OutputStream outStream = verifiedFile.getOutputStream()) {

				try (OutputStreamWriter outWriter = new OutputStreamWriter(outStream, StandardCharsets.UTF_8)) {

					TransformerFactory tf = TransformerFactory.newInstance();
					tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
					tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
	    			tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
	    			tf.setAttribute("indent-number", Integer.valueOf(2));
					Transformer transformer = tf.newTransformer();
					transformer.setOutputProperty("omit-xml-declaration", "no");
					transformer.setOutputProperty("method", "xml");
					transformer.setOutputProperty("indent", "yes");
					transformer.setOutputProperty("doctype-public", "yes");
					transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
					transformer.transform(new DOMSource(msg), new StreamResult(outWriter));

					outStream.flush();
				}
			}
			finally {
				// The reservation is released in finally whether or not serialisation succeeded.
				verifiedFile.release();
			}
		}
		else {
			throw new IllegalStateException("Unsupported receive type: "+receiveType);
		}
	}

	/**
	 * Stores the whole DPS reply document for a sent file in SendResultPath, under the
	 * reply-derived name built by registerSentFileByDpsResponse, and releases the reservation even
	 * on failure.
	 */
	protected void saveSendResultFile(Document doc, String fileName) throws TransformerException, IOException {

		LogWrapper.log(log, Level.INFO, "======== Saving received result "+fileName);

		final ReservedFile resultFile = getFileRepo().reserveFile(getPasConfiguration().getSendConfigurationValue("SendResultPath").toString() + "/" + fileName);
		resultFile.clean();

		try (OutputStream outStream = resultFile.getOutputStream()) {

            try (OutputStreamWriter outWriter = new OutputStreamWriter(outStream, StandardCharsets.UTF_8)) {

    			TransformerFactory tf = TransformerFactory.newInstance();
    			tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    			tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    			tf.setAttribute("indent-number", Integer.valueOf(2));
    			Transformer transformer = tf.newTransformer();
    			transformer.setOutputProperty("omit-xml-declaration", "no");
    			transformer.setOutputProperty("method", "xml");
    			transformer.setOutputProperty("indent", "yes");
    			transformer.setOutputProperty("doctype-public", "yes");
    			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
    			transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(outWriter));

                outStream.flush();
            }
        }
		finally {
			resultFile.release();
		}
	}



	/**
	 * Never returns normally: it throws an IOException whose message is the Code text, a colon and
	 * the Result text, so Code "E1" and Result "Denied" give "E1: Denied". Callers reach it only
	 * after isXmlResponseDocumentError returned true, so both elements exist. getElementsByTagName
	 * searches all descendants, so the first Code and Result anywhere under the root are used.
	 */
	public void processXmlErrorResponse(Document doc) throws IOException, TransformerException
	{
		Element root = doc.getDocumentElement();
		LogWrapper.log(log, Level.INFO, "Processing Xml Error: ");

		Element result = (Element)root.getElementsByTagName("Result").item(0);
		Element code = (Element)root.getElementsByTagName("Code").item(0);

		throw new IOException(XmlHelper.getCharacterDataFromElement(code)+": "+XmlHelper.getCharacterDataFromElement(result));
	}


	/**
	 * Every path throws IllegalStateException, choosing the most specific message for a Return
	 * root in this order: a Code and Result pair, then a Title with a Participant attribute, then
	 * an empty Result. Any other document is reported with its full serialised text. Because of
	 * that order, a Return with both Code and Result is reported as an error code even when it
	 * also has a Participant.
	 */
	public void processUnhandledXmlResponseDocument(Document doc) throws TransformerException
	{
		Element root = doc.getDocumentElement();
		LogWrapper.log(log, Level.INFO, "Processing Unhandled Xml: ");

		Element result = (Element)root.getElementsByTagName("Result").item(0);
		Element title = (Element)root.getElementsByTagName("Title").item(0);
		Element code = (Element)root.getElementsByTagName("Code").item(0);

		if (root.getNodeName().equals("Return") && null != code && null != result) {
				LogWrapper.log(log, Level.INFO, "** Code: "+XmlHelper.getCharacterDataFromElement(code));
		    	LogWrapper.log(log, Level.INFO, "** Result: "+XmlHelper.getCharacterDataFromElement(result));
		    	throw new IllegalStateException("Unhandled error code: "+XmlHelper.getCharacterDataFromElement(code)+": "+XmlHelper.getCharacterDataFromElement(result));
		}
		else if (root.getNodeName().equals("Return") && null != title && null != root.getAttributes().getNamedItem("Participant")) {
			throw new IllegalStateException("Unhandled ** Participant: "+XmlHelper.getCharacterDataFromElement(title));
		}
		else if (root.getNodeName().equals("Return") && null != result && -1 != XmlHelper.nodeToString(result).indexOf("<Result/>")) {
	    	LogWrapper.log(log, Level.INFO, "** Empty: "+XmlHelper.nodeToString(root));
	    	throw new IllegalStateException("Unhandled empty result");
		}

		throw new IllegalStateException("Unhandled response: "+XmlHelper.nodeToString(root));
	}

	/**
	 * A reply counts as an error when the root is named exactly Return (getNodeName includes any
	 * prefix) and a Code and a Result element both appear somewhere below it; both values are
	 * logged before returning true.
	 */
	public boolean isXmlResponseDocumentError(Document doc)
	{
		Element root = doc.getDocumentElement();

		Element result = (Element)root.getElementsByTagName("Result").item(0);
		Element code = (Element)root.getElementsByTagName("Code").item(0);

		if (root.getNodeName().equals("Return") && null != code && null != result) {
	    	LogWrapper.log(log, Level.INFO, "** Code: "+XmlHelper.getCharacterDataFromElement(code));
	    	LogWrapper.log(log, Level.INFO, "** Result: "+XmlHelper.getCharacterDataFromElement(result));
	    	return true;
		}

		return false;
	}

	/**
	 * Empty means a Return root whose first Result element serialises as a self-closing tag; a
	 * Result holding any text does not count, and the document is logged when it matches.
	 */
	public boolean isXmlResponseDocumentEmpty(Document doc) throws TransformerException
	{
		Element root = doc.getDocumentElement();

		Element result = (Element)root.getElementsByTagName("Result").item(0);

		// <Return xmlns="http://xep.lt/XEP_Query"><Result/></Return>
		if (root.getNodeName().equals("Return") && null != result && -1 != XmlHelper.nodeToString(result).indexOf("<Result/>")) {
	    	LogWrapper.log(log, Level.INFO, "** Empty: "+XmlHelper.nodeToString(root));
			return true;
	    }
	    return false;
	}

	/**
	 * Stores the received bytes exactly as they arrived: posted to SaveInSignedURL for WWW, or
	 * written to InSignedPath for FILE. A blank URL or path skips this copy with only a log line.
	 * doReceive calls it before checking the signature, so the copy is kept even for messages that
	 * later fail verification.
	 */
	protected void saveReceivedSignedFile(byte[] recvdoc, String msgSystem, String fileName) throws IOException, SAXException, ParserConfigurationException, TransformerException {

		String receiveType = getPasConfiguration().getSystemConfigurationValue(msgSystem,"ReceiveType").toString();
		if (receiveType.equals("WWW")) {
			String saveInSignedURL = getPasConfiguration().getSystemConfigurationValue(msgSystem,"SaveInSignedURL").toString();
			if (null == saveInSignedURL || saveInSignedURL.isEmpty()) {
				LogWrapper.log(log, Level.INFO, "SaveInSignedURL is not provided by "+msgSystem);
				return;
			}
			int sysrecvdistimeout = ((Double)getPasConfiguration().getSystemConfigurationValue(msgSystem,"ReceiveDISTimeout")).intValue()*1000;
			final HttpURLConnection conn = getHttpsTransport().createHttpRequest("POST", saveInSignedURL, sysrecvdistimeout, getHttpsTransport().getCryptoCore().getSslFactory());
			conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);

			LogWrapper.logRequest(log, conn);

			conn.setDoOutput(true);
            // The raw bytes are written without re-serialising the document, so the stored copy
            // keeps the signed content byte for byte.
            conn.getOutputStream().write(recvdoc);

            final int responseCode = conn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString()+"> "+responseCode);
            LogWrapper.logRequestResponse(log, conn);

            // parse response
            checkDisResponseWWW(conn);
		}
		else if (receiveType.equals("FILE")) {

			final String saveInSignedPath = getPasConfiguration().getSystemConfigurationValue(msgSystem,"InSignedPath").toString();
			// For the FILE case a blank InSignedPath turns this copy off, while the verified copy
			// in saveReceivedVerifiedFile has no such switch.
			if (null == saveInSignedPath || saveInSignedPath.isEmpty()) {
				LogWrapper.log(log, Level.INFO, "saveInSignedPath is not provided by "+msgSystem);
				return;
			}

			LogWrapper.log(log, Level.INFO, "======== Saving signed "+fileName);

            final ReservedFile signedFile = getFileRepo().reserveFile(saveInSignedPath + "/" + fileName);
            signedFile.clean();

            try(OutputStream signedStream = signedFile.getOutputStream()) {
            	signedStream.write(recvdoc);

            	signedStream.flush();
            }
            finally {
	            signedFile.release();
            }
		}
		else {
			throw new IllegalStateException("Unsupported receive type: "+receiveType);
		}

	}



	/**
	 * Sends a signed Register request whose text is the current server time to the second, with no
	 * zone. A Return reply with a Title and a Participant attribute yields the title text. An
	 * error reply throws through processXmlErrorResponse, and any other reply throws through
	 * processUnhandledXmlResponseDocument. The repository login and the null result are reached
	 * only when sendXmlRequestGetXmlDocument returns null.
	 */
	@Override
	public String doRegister() throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {

        // Register
		final LocalDateTime localDateTime = getServerTime();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		final String currentTime = localDateTime.format(formatter);

		Document docr = sendXmlRequestGetXmlDocument(
			getDpsEndpSend(),
			"<Register Id=\"Edoc\">"+currentTime+"</Register>",
			(requestXML) -> getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime), DEFAULT_DPS_TIMEOUT
		);

		if (null != docr) {
			if (isXmlResponseDocumentError(docr)) {
				processXmlErrorResponse(docr);
			}
			else {
			    Element root = docr.getDocumentElement();
			    Element title = (Element)root.getElementsByTagName("Title").item(0);

			    if (root.getNodeName().equals("Return") && null != title && null != root.getAttributes().getNamedItem("Participant")) {

			    	return XmlHelper.getCharacterDataFromElement(title);
        		}
			    else {
		    		processUnhandledXmlResponseDocument(docr);
        		}
			}
		}

		getHttpsTransport().loginToXenolitasRepo();

		return null;
	}

	/**
	 * Loads the reserved file's XML without its declaration, signs it in the content producer and
	 * sends it, returning the parsed DPS reply. When the file has a name, the signed bytes are
	 * also written to OutSignedPath under that name before the producer returns them for sending.
	 */
	public Document sendReservedFile(ReservedFile rf, int timeout) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {

		final LocalDateTime localDateTime = getServerTime();

		return sendXmlRequestGetXmlDocument(
				getDpsEndpSend(),
				XmlHelper.loadXmlFromInputStreamOmitDeclaration(rf.getInputStream()),
				(requestXML) -> {
					//SEND
					final byte[] result = getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime);
					if (null!=rf.getName()) {

						LogWrapper.log(log, Level.INFO, "======== Saving signed "+rf.getName());

						final ReservedFile signedFile = getFileRepo().reserveFile(getPasConfiguration().getSendConfigurationValue("OutSignedPath").toString() + "/" + rf.getName());
						signedFile.clean();

						try(OutputStream signedStream = signedFile.getOutputStream()) {

							signedStream.write(result);
							signedStream.flush();
			            }
			            finally {
				            // The signed-copy reservation is released in finally even if writing
				            // fails.
				            signedFile.release();
			            }
					}
					return result;
				},
				timeout
		);
	}




	/**
	 * Handles one received message per pass. A signed NextMsg request returns an EDoc whose Msg
	 * header fields fill a ReceivedFile and a file name. The raw bytes are saved, the signature
	 * and signer certificate are checked, and either a CONTRL accept or an AUTHRES rejection is
	 * sent. The reply to that answer stays in recvdoc and is parsed as the next message, so
	 * NextMsg is sent only when no reply is pending. An empty Return ends the call; with loop
	 * false, only one pass runs.
	 */
	@Override
	public void doReceive(boolean loop, String token) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, TransformerFactoryConfigurationError, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException {

		byte[] recvdoc = null;
		int numProcessed = 0;
        // Configured in seconds and converted to milliseconds, for example 60.0 becomes 60000.
        int receivePasTimeOut = ((Double)getPasConfiguration().getReceiveConfigurationValue("ReceivePASTimeout")).intValue()*1000;

        do {

	        // Times are taken fresh on each pass, so each reply gets a new MsgId. The id pattern
	        // runs from a two-digit year down to hundredths of a second, giving 14 digits. A time
	        // obtained from the remote clock query has no fraction, so its last two digits are 00.
	        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	        final LocalDateTime localDateTime = getServerTime();
	        final String currentTime = localDateTime.format(formatter);

			DateTimeFormatter msgidformatter = DateTimeFormatter.ofPattern("yyMMddHHmmssSS");
			final String currentTimeMsgId = localDateTime.format(msgidformatter);

			if (null == recvdoc) {

				receiveLock.lock();
                try {
        			// GetNextMsg
            		recvdoc = sendXmlRequestGetByteArray(
            			getDpsEndpReceive(),
            			"<NextMsg Id=\"Edoc\">"+currentTime+"</NextMsg>",
            			(requestXML) -> getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime), receivePasTimeOut
            		);
                }
                finally {
                    receiveLock.unlock();
                }
			}

			// A null here can come either from NextMsg or from the reply to the previous pass's
			// accept or authres.
			if (null == recvdoc) {
    			throw new IllegalStateException("Empty response, instead of expected Xml Document");
			}

	        LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: "+DPS_BASE_URL+getDpsEndpReceive(), recvdoc);

			Document docp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(recvdoc));

	    	Element root = docp.getDocumentElement();
			Element msg = XmlHelper.childByLocalName(root, "Msg");

			// Only an EDoc root with a Msg child, found by local name, is a message; any other
			// root is checked below as empty, error or unhandled.
			if (root.getNodeName().equals("EDoc") && null != msg) {

				final Element elHeader = (Element)msg.getElementsByTagName("Header").item(0);
				final Node elMsgType = msg.getAttributes().getNamedItem("Type");
				// Every header field is looked up anywhere under Header, and a field that is
				// missing, or belongs to a Msg without a Header, stays null.
				final Element elMsgId = null == elHeader ? null : (Element)elHeader.getElementsByTagName("MsgId").item(0);
				final Element elSender = null == elHeader ? null : (Element)elHeader.getElementsByTagName("Sender").item(0);
				final Element elReceiver = null == elHeader ? null : (Element)elHeader.getElementsByTagName("Receiver").item(0);
				final Element elPriority = null == elHeader ? null : (Element)elHeader.getElementsByTagName("Priority").item(0);
				final Element elSysName = null == elHeader ? null : (Element)elHeader.getElementsByTagName("System").item(0);
				final Element elDate = null == elHeader ? null : (Element)elHeader.getElementsByTagName("Date").item(0);

				if (null != elHeader && null != elMsgId) {

					final String receivedMessageId = XmlHelper.getCharacterDataFromElement(elMsgId);
			        final String msgSender = XmlHelper.getCharacterDataFromElement(elSender);
			        final String msgType = elMsgType.getNodeValue();
			        final String msgReceiver = XmlHelper.getCharacterDataFromElement(elReceiver);
			        final String msgPriority = XmlHelper.getCharacterDataFromElement(elPriority);
			        final String msgSystem = XmlHelper.getCharacterDataFromElement(elSysName);
			        final String msgDate = XmlHelper.getCharacterDataFromElement(elDate);

			        ReceivedFile receivedFile = new ReceivedFile(token);
			        receivedFile.put("id", receivedMessageId);
			        receivedFile.put("sender", msgSender);
			        receivedFile.put("type", msgType);
			        receivedFile.put("receiver", msgReceiver);
			        receivedFile.put("priority", msgPriority);
			        receivedFile.put("system", msgSystem);
			        receivedFile.put("date", msgDate);

			        if (null != receivedMessageId) {

			            // The name is priority-type-sender-msgid.xml, so priority 1, type EDOC,
			            // sender A and id 42 give 1-EDOC-A-42.xml. The whole name comes from the
			            // received header and goes through requireSimpleFileName before it is used
			            // as a file name.
			            final String processedfilename = requireSimpleFileName(msgPriority+"-"+msgType+"-"+msgSender+"-"+receivedMessageId+".xml");

			            receivedFile.put("filename", processedfilename);

						// process signed received file
						LogWrapper.log(log, Level.INFO, "Receiving System: "+msgSystem);

						saveReceivedSignedFile(recvdoc, msgSystem, processedfilename);

						// An unsigned message ends the whole receive with an exception, and no
						// AUTHRES is sent for it.
						Element sig = XmlHelper.getSignatureElementFromDocument(docp);
						if (null == sig) {
				        	throw new IllegalStateException("received xml is not signed!");
				        }

			        	// usedCrls goes to the certificate lookup and, when
			        	// ConsoleServlet.VALIDATE is set, to the timestamp and certificate
			        	// validation as well.
			        	Collection<X509CRL> usedCrls = new ArrayList<X509CRL>();
						X509Certificate cert = getHttpsTransport().getVerificationCertificateFromSignature(docp, getHttpsTransport().getTrustStore(), getHttpsTransport().getCryptoCore().getSignCertificate(), usedCrls);
						Date certValidForDate = null;
			        	Map<String,Object> errorDesc = null;
						Element timeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
						Map<String,Object> tstDesc = null;
						// The validation date is chosen in this order: the timestamp's generation
						// time, but only when its first signer's certificate is reported as
						// trusted_ca; then the SigningTime property; otherwise it stays null.
						if (null != timeStamp) {
							try {
								tstDesc = new HashMap<String,Object>();
								TSTInfo tstinfo = VerifyXmlSignature.verifyTimeStamp(docp, getHttpsTransport().getTrustStore(), ConsoleServlet.VALIDATE ? usedCrls : null, tstDesc);
								ArrayList<Object> signers = (ArrayList<Object>)tstDesc.get("signers");
								Map<?,?> signer0 = null != signers ? (Map<?,?>)signers.get(0) : null;
								Map<?,?> signer0cert = null != signer0 ? (Map<?,?>)signer0.get("certificate") : null;
								if (null != tstinfo && null != signer0cert && Boolean.TRUE.equals(signer0cert.get("trusted_ca"))) {
									certValidForDate = tstinfo.getGenTime().getDate();
								}
							}
							catch(Exception ex) {
								// A timestamp failure leaves errorDesc non-null, which skips the
								// signature check and leads to AUTHRES; a later certificate error
								// replaces this description instead of adding to it.
								errorDesc = new HashMap<String,Object>();
								Throwable cause = null;
								Throwable current = ex;
								StringBuilder bld = new StringBuilder(ex.toString());
								// Walks the cause chain and appends each cause whose text differs
								// from the one before it, and the current!=cause test stops at a
								// self-referencing cause. For example, an IOException "x" caused
								// by a SocketTimeoutException "y" gives "java.io.IOException: x
								// <-- java.net.SocketTimeoutException: y".
								while(null != (cause=current.getCause()) && current!=cause) {
									if (!current.toString().equals(cause.toString())) {
										bld.append(" <-- "+cause.toString());
									}
								    current = cause;
								}
					        	errorDesc.put("timestamp_exception", bld.toString());
					        	LogWrapper.logException(log, ex);
					        }
						}

						if (null == certValidForDate) {
							final Element signingTimeEl = (Element) sig.getElementsByTagNameNS("*", "SigningTime").item(0);
							if (null != signingTimeEl) {
								final String xmlDate = XmlHelper.getCharacterDataFromElement(signingTimeEl);
								// SigningTime must be an ISO date-time with an offset; a malformed
								// value throws DateTimeParseException, which ends the receive
								// without any reply.
								final OffsetDateTime odt = OffsetDateTime.parse(xmlDate);
								certValidForDate = Date.from(odt.toInstant());
							}
						}

			        	// A certificate not issued by a trusted CA skips CRL retrieval and the
			        	// signature check and goes straight to AUTHRES.
			        	if (!getHttpsTransport().getTrustStore().certificateIssuedByTrustedCA(cert)) {
							errorDesc = new HashMap<String,Object>();
				        	errorDesc.put("cert_exception", "Certificate is not issued by Litas CA");
			        	}
			        	else {
				        	// The transport's request lock is held while CRLs are refreshed and
				        	// the certificate is validated, and it is released in finally even
				        	// when validation throws.
				        	getHttpsTransport().getRequestLock().lock();
					        try {
				        		getHttpsTransport().retrieveCurrentTrustCrls();
				        		// certValidForDate may be null here, when there was neither a
				        		// trusted timestamp nor a SigningTime.
				        		getHttpsTransport().getTrustStore().validateCertificate(cert, certValidForDate, ConsoleServlet.VALIDATE ? usedCrls : null);
					        }
					        catch (Exception ex) {
								errorDesc = new HashMap<String,Object>();
								Throwable cause = null;
								Throwable current = ex;
								StringBuilder bld = new StringBuilder(ex.toString());
								while(null != (cause=current.getCause()) && current!=cause) {
									if (!current.toString().equals(cause.toString())) {
										bld.append(" <-- "+cause.toString());
									}
								    current = cause;
								}
					        	errorDesc.put("cert_exception", bld.toString());
					        	LogWrapper.logException(log, ex);
					        }
					        finally {
					        	getHttpsTransport().getRequestLock().unlock();
					        }

				        	if (null == errorDesc) {
					        	boolean fixedVerification = false;
					        	// The first check runs with the third argument true; if it reports
					        	// errors the check is repeated with false, and only the second
					        	// result decides.
					        	errorDesc = VerifyXmlSignature.verifySignature(docp, cert, true, fixedVerification);
					        	if (null != errorDesc) {
					        		// attempt one more time
					        		errorDesc = VerifyXmlSignature.verifySignature(docp, cert, false, fixedVerification);
					        	}
					        }
			        	}

			        	// The accept path runs in this order: store the verified Msg, send CONTRL,
			        	// then register the ReceivedFile. A failure while storing stops the
			        	// accept, and a failure while sending stops the registration.
			        	if (null == errorDesc) {
							LogWrapper.log(log, Level.DEBUG, XmlHelper.nodeToString(root));

							saveReceivedVerifiedFile(msg, msgSystem, processedfilename);

				            LogWrapper.log(log, Level.INFO, "Sending accept!");

				            // Sender and Receiver are swapped relative to the received header,
				            // Reference points back to the received sender and MsgId, and the new
				            // MsgId is TT followed by the 14-digit time.
				            String acceptXML
								="<Msg ID=\"Edoc\" Type=\"CONTRL\" Version=\"2007-1-0\">"
			                    +"<Header>"
			                    +"<Sender>"+escapeXml(msgReceiver)+"</Sender>"
			                    +"<Receiver>"+escapeXml(msgSender)+"</Receiver>"
			                    +"<Priority>"+escapeXml(msgPriority)+"</Priority>"
			                    +"<MsgId>TT"+currentTimeMsgId+"</MsgId>"
			                    +"<Date>"+currentTime+"</Date>"
			                    +"<System>"+escapeXml(msgSystem)+"</System>"
			                    +"<Reference>"
			                    +"<Sender>"+escapeXml(msgSender)+"</Sender>"
			                    +"<MsgId>"+escapeXml(receivedMessageId)+"</MsgId>"
			                    +"</Reference>"
			                    +"</Header>"
			                    +"</Msg>";


							// The reply to the accept is kept in recvdoc, so the next pass parses
							// it instead of sending NextMsg.
							recvdoc = sendXmlRequestGetByteArray(
								getDpsEndpReceive(),
								acceptXML,
								(requestXML) -> getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime), receivePasTimeOut
							);

			            	getFileRepo().registerReceivedFile(receivedFile);
			        	}
			        	else {
				        	// Rejected messages are not registered and their verified Msg is not
				        	// stored, but the signed copy from saveReceivedSignedFile remains.
				        	LogWrapper.log(log, Level.WARN, "Signature verification failed for " + processedfilename);
				        	LogWrapper.log(log, Level.WARN, errorDesc.toString());

				        	LogWrapper.log(log, Level.INFO, "Sending authres!");

				        	// Same layout as the accept except for the AUTHRES type, so the sender
				        	// can match the rejection to its MsgId.
				        	String authresXML
								="<Msg ID=\"Edoc\" Type=\"AUTHRES\" Version=\"2007-1-0\">"
								+"<Header>"
								+"<Sender>"+escapeXml(msgReceiver)+"</Sender>"
								+"<Receiver>"+escapeXml(msgSender)+"</Receiver>"
								+"<Priority>"+escapeXml(msgPriority)+"</Priority>"
								+"<MsgId>TT"+currentTimeMsgId+"</MsgId>"
								+"<Date>"+currentTime+"</Date>"
								+"<System>"+escapeXml(msgSystem)+"</System>"
								+"<Reference>"
								+"<Sender>"+escapeXml(msgSender)+"</Sender>"
								+"<MsgId>"+escapeXml(receivedMessageId)+"</MsgId>"
								+"</Reference>"
								+"</Header>"
								+"</Msg>";

				        	// As with the accept, this reply is handled on the next pass when loop
				        	// is true.
				        	recvdoc = sendXmlRequestGetByteArray(getDpsEndpReceive(), authresXML, (requestXML) -> getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime), receivePasTimeOut);
			        	}
			        }
			        else {

			    		// Reached when the MsgId element exists but yields no text.
			    		processUnhandledXmlResponseDocument(docp);
			        }
				}
				else {

		    		// Reached when the Msg has no Header or no MsgId element.
		    		processUnhandledXmlResponseDocument(docp);
				}
			}
			else {
				if (isXmlResponseDocumentEmpty(docp)) {
			    	if (loop) {
						LogWrapper.log(log, Level.INFO, "No More files");
					}
	            	// Returns even when loop is true, because an empty Return is the normal end of
	            	// the queue.
	            	return;
				}
				else if (isXmlResponseDocumentError(docp)) {
					processXmlErrorResponse(docp);
				}
				else {
					processUnhandledXmlResponseDocument(docp);
				}

			}

			// Every pass that gets here counts, so with loop true the tenth message throws
			// LimitReachedException instead of returning.
			if (++numProcessed>=10) {
	            throw new LimitReachedException("Reached a limit of number of processed files");
	        }
        }
        while(loop);
	}




	/**
	 * Moves the sent file to SentPath for CONTRL or to ErrorsPath for AUTHRES and SYNRES, then
	 * releases its reservation. Any other type throws before the move and the release.
	 */
	protected void processSentReservedFileByResponse(ReservedFile reservedFile, String responseType) throws IOException {
		String moveToDir = null;

		switch(responseType) {
			case RESPONSE_CONTRL:
				moveToDir = getPasConfiguration().getSendConfigurationValue("SentPath").toString();
				break;

			case RESPONSE_AUTHRES:
			case RESPONSE_SYNRES:
				moveToDir = getPasConfiguration().getSendConfigurationValue("ErrorsPath").toString();
				break;

			default:
				throw new IllegalStateException("Failed to define directory for type '"+responseType+"' to move to folder");
		}

        getFileRepo().remReservedFileAndMove(reservedFile, moveToDir);
        reservedFile.release();

	}

	/**
	 * Builds and registers a SentFile from a DPS reply whose root has a Type attribute. The reply
	 * header's Sender is stored as receiver, the Reference's Sender and MsgId as the original
	 * sender and id, and the reply's own MsgId as response_id. The filename is
	 * priority-type-sender-msgid.xml taken from the reply. A root without a Type goes to
	 * processUnhandledXmlResponseDocument, which always throws.
	 */
	protected SentFile registerSentFileByDpsResponse(Document sdocp, String token) throws TransformerException {

		Element sdocroot = sdocp.getDocumentElement();
		Element elHeader = (Element)sdocroot.getElementsByTagName("Header").item(0);
		final Node elMsgType = sdocroot.getAttributes().getNamedItem("Type");

		if (null != elMsgType)
		{
			final Element elMsgId = (Element)elHeader.getElementsByTagName("MsgId").item(0);
			final Element elSender = (Element)elHeader.getElementsByTagName("Sender").item(0);
			final Element elPriority = (Element)elHeader.getElementsByTagName("Priority").item(0);

			final String receivedMessageId = XmlHelper.getCharacterDataFromElement(elMsgId);
			final String msgSender = XmlHelper.getCharacterDataFromElement(elSender);
	        final String msgType = elMsgType.getNodeValue();
	        final String msgPriority = XmlHelper.getCharacterDataFromElement(elPriority);
	        final String responseType = msgType;
			final String processedfilename = requireSimpleFileName(msgPriority+"-"+msgType+"-"+msgSender+"-"+receivedMessageId+".xml");

			final Element elReference = (Element)elHeader.getElementsByTagName("Reference").item(0);

			SentFile sentFile = new SentFile(token);
			sentFile.put("system", XmlHelper.getCharacterDataFromElement((Element)elHeader.getElementsByTagName("System").item(0)));
			sentFile.put("filename", processedfilename);
			sentFile.put("sender", XmlHelper.getCharacterDataFromElement((Element)elReference.getElementsByTagName("Sender").item(0)));
			sentFile.put("receiver", XmlHelper.getCharacterDataFromElement((Element)elHeader.getElementsByTagName("Sender").item(0)));
			sentFile.put("response_id", XmlHelper.getCharacterDataFromElement((Element)elHeader.getElementsByTagName("MsgId").item(0)));
			sentFile.put("id", XmlHelper.getCharacterDataFromElement((Element)elReference.getElementsByTagName("MsgId").item(0)));
			sentFile.put("type", responseType);
			sentFile.put("priority", XmlHelper.getCharacterDataFromElement((Element)elHeader.getElementsByTagName("Priority").item(0)));
			sentFile.put("date", XmlHelper.getCharacterDataFromElement((Element)elHeader.getElementsByTagName("Date").item(0)));

			// The type checks only add detail: a Msg of any other type, or a non-Msg root that has
			// a Type, is still registered and returned.
			if (sdocroot.getNodeName().equals("Msg") && responseType.equals(RESPONSE_CONTRL)) {
            	LogWrapper.log(log, Level.INFO, "received CONTRL from DPS");
			}
			else if (sdocroot.getNodeName().equals("Msg") && responseType.equals(RESPONSE_SYNRES)) {

				// For SYNRES and AUTHRES, the Code and Text of the first Error element anywhere in
				// the reply are logged and added to the record.
				Element elError = (Element)sdocroot.getElementsByTagName("Error").item(0);
				final String code = XmlHelper.getCharacterDataFromElement((Element)elError.getElementsByTagName("Code").item(0));
				final String text = XmlHelper.getCharacterDataFromElement((Element)elError.getElementsByTagName("Text").item(0));

				LogWrapper.log(log, Level.INFO, "received "+RESPONSE_SYNRES+" response - Code:"+code + ", Text:"+text);
				sentFile.put("code", code);
				sentFile.put("text", text);
			}
			else if (sdocroot.getNodeName().equals("Msg") && responseType.equals(RESPONSE_AUTHRES)) {
				Element elError = (Element)sdocroot.getElementsByTagName("Error").item(0);
				final String code = XmlHelper.getCharacterDataFromElement((Element)elError.getElementsByTagName("Code").item(0));
				final String text = XmlHelper.getCharacterDataFromElement((Element)elError.getElementsByTagName("Text").item(0));

				LogWrapper.log(log, Level.INFO, "received "+RESPONSE_AUTHRES+" response - Code:"+code + ", Text:"+text);
				sentFile.put("code", code);
				sentFile.put("text", text);
			}

			getFileRepo().registerSentFile(sentFile);
			return sentFile;
		}
		else {
			processUnhandledXmlResponseDocument(sdocp);
		}

		return null;
	}


/**
 * Parses the DPS reply to a WWW send and throws on an error reply. Otherwise it registers the
 * SentFile, forwards the raw reply bytes unchanged to SendResultURL and checks that endpoint's
 * answer. It returns true only for CONTRL, which is how doSendWww stops after an AUTHRES or
 * SYNRES.
 */
@Override
	protected boolean parseDpsResponseSaveResultWWW(byte[] docba, String token) throws IOException, TransformerException, SAXException, ParserConfigurationException {

		Document sdocp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(docba));

		boolean continueNext = true;

		if (isXmlResponseDocumentError(sdocp)) {

			processXmlErrorResponse(sdocp);
		}
		else {

			SentFile sf = registerSentFileByDpsResponse(sdocp, token);

			String sendResultURL = getPasConfiguration().getSendConfigurationValue("SendResultURL").toString();
			int sendDisTimeOut = ((Double)getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue()*1000;
			final HttpURLConnection conn = getHttpsTransport().createHttpRequest("POST", sendResultURL, sendDisTimeOut, getHttpsTransport().getCryptoCore().getSslFactory());
			conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);

			LogWrapper.logRequest(log, conn);

			conn.setDoOutput(true);
            conn.getOutputStream().write(docba);

            final int responseCode = conn.getResponseCode();
            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString()+"> "+responseCode);
            LogWrapper.logRequestResponse(log, conn);

            // parse response
            checkDisResponseWWW(conn);

            // continue/terminate processing
            continueNext = ((String)sf.get("type")).equals(RESPONSE_CONTRL);
		}
		return continueNext;
	}

	/**
	 * Sending and receiving post to the same endpoint path.
	 */
	@Override
	public String getDpsEndpSend() {
		return "/_bin/fusion.dll/s";
	}
	@Override
	public String getDpsEndpReceive() {
		return "/_bin/fusion.dll/s";
	}
	/**
	 * Folder prefix for the other pages used here: default.aspx, logout.aspx, event_add.aspx and
	 * the two configuration handlers.
	 */
	public String getDpsFolder() {
		return "dps";
	}

	@Override
	public String doCreateSession() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		// Default
		return getDpsRequest(getDpsFolder()+"/default.aspx", DEFAULT_DPS_TIMEOUT);
	}

	@Override
	public String doLogout() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {

		// A SecurityException while retracting the repository token is only logged, so the logout
		// request is still sent.
		try {
			getHttpsTransport().getXenolitasRepo().retractToken();
		}
		catch (SecurityException ex) {
		    LogWrapper.logException(log, ex);
		}

		// Logout
		return getDpsRequest(getDpsFolder()+"/logout.aspx", DEFAULT_DPS_TIMEOUT);
	}


	/**
	 * Expects JSON with success plus either error or config. success=false with error throws that
	 * error text. success=true with config installs config, with string keys, as the send
	 * configuration and returns the whole parsed map. Anything else throws "Invalid configuration
	 * received".
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String,Object> doGetSendConfig() throws Exception {

    	String json = getHttpsTransport().getRequest(DPS_CONFIG_URL+"/"+getDpsFolder()+"/SendProcessConfig.ashx", DEFAULT_DPS_TIMEOUT);
        LogWrapper.log(log, Level.DEBUG, json);

        Map<String, Object> sendJson = (Map<String, Object>) XmlHelper.parseJson(json);

		if (sendJson.containsKey("success") && sendJson.get("success").equals(false) && sendJson.containsKey("error")) {
			throw new IllegalStateException((String)sendJson.get("error"));
		}
		else if (null != sendJson && sendJson.containsKey("success") && sendJson.get("success").equals(true) && sendJson.containsKey("config")) {
			final Map<?,?> config = (Map<?,?>)sendJson.get("config");

			Map<String, Object> configRemapped = new HashMap<>();
			// Each entry is copied into a HashMap<String,Object> with its key converted by
			// toString.
			for (Map.Entry<?,?> entry: config.entrySet()) {
				configRemapped.put(entry.getKey().toString(), entry.getValue());
			}

			getPasConfiguration().setSendConfiguration(configRemapped);

			return sendJson;
		}

		throw new IllegalStateException("Invalid configuration received");
	}


	/**
	 * Works like doGetSendConfig but also requires systems, an array of objects stored by their
	 * System value. A later entry with the same System name replaces an earlier one, and config
	 * plus the system map are installed together.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Map<String,Object> doGetReceiveConfig() throws Exception {
    	String json = getHttpsTransport().getRequest(DPS_CONFIG_URL+"/"+getDpsFolder()+"/ReceiveProcessConfig.ashx", DEFAULT_DPS_TIMEOUT);
        LogWrapper.log(log, Level.DEBUG, json);

        final Map<String, Object> receiveJson = (Map<String, Object>) XmlHelper.parseJson(json);

		if (receiveJson.containsKey("success") && receiveJson.get("success").equals(false) && receiveJson.containsKey("error")) {
			throw new IllegalStateException((String)receiveJson.get("error"));
		}
		else if (null != receiveJson && receiveJson.containsKey("success") && receiveJson.get("success").equals(true) && receiveJson.containsKey("config") && receiveJson.containsKey("systems")) {

			final Map<?,?> config = (Map<?,?>)receiveJson.get("config");

			Map<String, Object> configRemapped = new HashMap<>();
			for (Map.Entry<?,?> entry: config.entrySet()) {
				configRemapped.put(entry.getKey().toString(), entry.getValue());
			}

			// The cast expects the JSON parser to return arrays as Object[].
			final Object[] systemsList = (Object[])receiveJson.get("systems");
			Map<String, Map<String, Object>> systemsListRemapped = new HashMap<>();
			for (Object sysobj: systemsList) {
				final Map<?,?> system = (Map<?,?>)sysobj;
				Map<String, Object> systemRemapped = new HashMap<>();
				for (Map.Entry<?,?> entry: system.entrySet()) {
					systemRemapped.put(entry.getKey().toString(), entry.getValue());
				}
				// Each system's System value, converted by toString, becomes its key in the
				// per-system settings that getSystemConfigurationValue reads.
				systemsListRemapped.put(systemRemapped.get("System").toString(), systemRemapped);
			}

			getPasConfiguration().setReceiveConfiguration(configRemapped, systemsListRemapped);

			return receiveJson;
		}

		throw new IllegalStateException("Invalid configuration received");
	}

	/**
	 * Returns the local time in SERVER_ZONE for DEMO, when USE_DPS_TIME is off, or, outside TEST,
	 * within an hour of the last sync. Otherwise it fetches comma-separated time fields from
	 * _bin/time.dll and builds the remote time from them. Outside TEST it throws when the remote
	 * time differs from the machine clock by 60 seconds or more. On success it records
	 * lastSyncTime and returns the remote time rather than the local one.
	 */
	@Override
	public LocalDateTime getServerTime() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		if (CryptoCore.PROVIDER_TYPE == CryptoCore.PROVIDER_TYPES.DEMO || false == USE_DPS_TIME) {
			return LocalDateTime.now(SignCryptoCore.SERVER_ZONE);
		}

		// toHours truncates, so 59 minutes 59 seconds after the last sync still counts as under an
		// hour.
		if (CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST && null != lastSyncTime && Duration.between(lastSyncTime, Instant.now()).toHours() < 1) {
			return LocalDateTime.now(SignCryptoCore.SERVER_ZONE);
		}

		LogWrapper.log(log, Level.INFO, "Synchronizing time");

		String htmlResponse = getDpsRequest("_bin/time.dll", DEFAULT_DPS_TIMEOUT);
		// The fields are read as year, month, day, hour, minute and second, with the month treated
		// as zero-based: a field of 0 becomes January (1). Extra fields are ignored, fewer than
		// six throw ArrayIndexOutOfBoundsException, and a non-numeric field throws
		// NumberFormatException.
		final String[] timeTokens = htmlResponse.split(",");
		final LocalDateTime serverTime =
		LocalDateTime.of(
			Integer.valueOf(timeTokens[0]),
			Integer.valueOf(timeTokens[1])+1,
			Integer.valueOf(timeTokens[2]),
			Integer.valueOf(timeTokens[3]),
			Integer.valueOf(timeTokens[4]),
			Integer.valueOf(timeTokens[5])
		);

		// The remote wall time is read in SERVER_ZONE so it can be compared with the machine's
		// Instant. A 90-second gap gives PT1M30S and throws outside TEST, while a 59-second gap
		// passes.
		final Instant iServerTime = ZonedDateTime.of(serverTime, SignCryptoCore.SERVER_ZONE).toInstant();
		final Instant iNow = Instant.now();
		final Duration dDiff = Duration.between(iServerTime, iNow);

		LogWrapper.log(log, Level.INFO, "Server time ["+iServerTime+"], Local time ["+iNow+"], Diff: "+dDiff.toString());

		if (CryptoCore.PROVIDER_TYPE != CryptoCore.PROVIDER_TYPES.TEST && dDiff.abs().getSeconds()>=60) {
			throw new IllegalStateException("Server Clock difference of more than one minute detected");
		}

		// lastSyncTime is set only after the difference check passes, so a failed check is tried
		// again on the next call.
		lastSyncTime = Instant.now();

		return serverTime;
	}

	/**
	 * Posts an unsigned Event element made from type and message. Success means a Result root with
	 * empty text. An error reply throws through processXmlErrorResponse, and a non-empty Result
	 * throws with its value. Any other reply, or a null response or document, ends in "Unhandled
	 * event add response".
	 */
	@Override
	public boolean doAddEvent(String type, String message) throws XPathExpressionException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {

		// EventAdd
		byte[] recv = sendXmlRequestGetByteArray("/"+getDpsFolder()+"/event_add.aspx", "<Event Type=\""+type+"\">"+message+"</Event>", new DefaultXmlContentProducer(), DEFAULT_DPS_TIMEOUT);
		if (null != recv) {

			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: "+DPS_BASE_URL+"/"+getDpsFolder()+"/event_add.aspx", recv);

			final Document docp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(recv));
			if (null != docp) {
				Element xmlroot = docp.getDocumentElement();

				if (isXmlResponseDocumentError(docp)) {
					processXmlErrorResponse(docp);
				}
				else if (xmlroot.getNodeName().equals("Result")) {
					final String resultValue = XmlHelper.getCharacterDataFromElement(xmlroot);
					if (null == resultValue || resultValue.isEmpty()) {
						return true;
					}
					throw new IllegalStateException("Unexpected event add response value: "+resultValue);
				}
			}
		}

		throw new IllegalStateException("Unhandled event add response");
	}


	/**
	 * Sends messages pulled from NextMsgURL. Each one is signed and sent to DPS, with the signed
	 * copy posted to SaveOutSignedURL when that is set, and DPS's reply is forwarded to
	 * SendResultURL. The loop stops on an empty Result, on a reply other than CONTRL, or with
	 * LimitReachedException at the tenth message. A non-null filename makes it handle a single
	 * message.
	 */
	@Override
	protected void doSendWww(String filename, String token) throws Exception {

		boolean loop = (null == filename);
		int numProcessed = 0;

        do {

        	//Next msg doc
        	Document rdocp = getNextMsgWWW();
        	Element rdocroot = rdocp.getDocumentElement();
        	// A Result root means there is no message to send: empty text ends the call, and any
        	// other text throws with the configured URL in the message.
        	if (rdocroot.getNodeName().equals("Result")) {
        		final String resultValue = XmlHelper.getCharacterDataFromElement(rdocroot);
        		if (null == resultValue || resultValue.isEmpty()) {
            		if (loop) {
            			LogWrapper.log(log, Level.INFO, "No More files");
            		}
            		return;
        		}

				String nextMsgUrl = getPasConfiguration().getSendConfigurationValue("NextMsgURL").toString();

        		throw new IllegalStateException("Unexpected <"+nextMsgUrl+"> response value: "+resultValue);
        	}

        	final String rdocstr = XmlHelper.nodeToString(rdocroot);

        	//SEND TO DPS
			byte[] docba = sendMessageToDpsSaveSignedResultWWW(rdocstr);

			// A null reply from the send endpoint throws before anything is forwarded to
			// SendResultURL.
			if (null == docba) {
				throw new IllegalStateException("Empty response, instead of expected Xml Document");
			}

			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: "+DPS_BASE_URL+getDpsEndpSend(), docba);

			// SAVE RESULT TO RESULT URL OF WEBSERVER AND CONTINUE
			if (!parseDpsResponseSaveResultWWW(docba, token)) {
				LogWrapper.log(log, Level.INFO, "Finish processing due to response error");
				return;
			}

			// With loop true, the tenth sent message throws LimitReachedException instead of
			// returning normally.
			if (++numProcessed>=10) {
	            throw new LimitReachedException("Reached a limit of number of processed files");
	        }

        }
        while(loop && numProcessed<10);
	}


/**
 * Reserves the next file in OutPath for this token, or the named file, dispatches it, and repeats
 * until no file can be reserved. A named file is sent once, and failing to reserve it throws. The
 * tenth file in one call throws LimitReachedException.
 */
@Override
	protected void doSendFile(String filename, String token) throws Exception {

        int numProcessed = 0;
        ReservedFile reservedFile = null;
        do {
            reservedFile = getFileRepo().reserveFileForSending(getPasConfiguration().getSendConfigurationValue("OutPath").toString(), token, filename);
            if (null != reservedFile) {

            	//SEND TO DPS
            	dispatchReserved(reservedFile);

            	if (null != filename) {
            		return;
            	}

    			if (++numProcessed>=10) {
    	            throw new LimitReachedException("Reached a limit of number of processed files");
    	        }
            }
            else if (null != filename) {
            	throw new IllegalStateException("Unable to reserve file for sending: "+filename);
            }
        }
        while(null != reservedFile && numProcessed<10);
	}


	/**
	 * GETs NextMsgURL and requires a Content-Type containing text/xml; a missing or different type
	 * throws with the response text included. Otherwise the body is parsed into a Document, and a
	 * null body throws.
	 */
	@Override
	protected Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException {

		String nextMsgUrl = getPasConfiguration().getSendConfigurationValue("NextMsgURL").toString();
		int sendDisTimeOut = ((Double)getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue()*1000;
		final HttpURLConnection conn = getHttpsTransport().createHttpRequest("GET", nextMsgUrl, sendDisTimeOut, getHttpsTransport().getCryptoCore().getSslFactory());

		LogWrapper.logRequest(log, conn);

        final int responseCode = conn.getResponseCode();
        LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString()+"> "+responseCode);
        LogWrapper.logRequestResponse(log, conn);

        if (null == conn.getHeaderField("Content-Type")) {
        	LogWrapper.log(log, Level.INFO, "Unexpected response - header Content-Type is not provided");
        	String responsetext = getHttpsTransport().getResponseAsString(conn);
   			throw new IllegalStateException("Unexpected response: "+responsetext+ " from <"+conn.getURL()+">");
        }
        else if (!conn.getHeaderField("Content-Type").contains("text/xml")) {
        	LogWrapper.log(log, Level.INFO, "Unexpected response - header Content-Type is "+conn.getHeaderField("Content-Type")+", but expected: text/xml");
        	String responsetext = getHttpsTransport().getResponseAsString(conn);
   			throw new IllegalStateException("Unexpected response: "+responsetext+ " from <"+conn.getURL()+">");
		}

    	final byte[] respba = getHttpsTransport().getResponseAsByteArray(conn);
		if (null != respba) {

			LogWrapper.dumpBytes(log, Level.DEBUG, "Response of: "+conn.getURL(), respba);

			return XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(respba));
		}

    	throw new IllegalStateException("Unexpected empty response from <"+nextMsgUrl+">");
	}



	@Override
	public void dispatchReserved(ReservedFile reservedFile) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {

    	// Configured in seconds and converted to milliseconds for the DPS send.
    	int sendPasTimeOut = ((Double)getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue()*1000;

		Document docp = sendReservedFile(reservedFile, sendPasTimeOut);

		// A null reply throws at the bottom, leaving the file unmoved.
		if (null != docp) {

			if (isXmlResponseDocumentError(docp)) {

	    		processXmlErrorResponse(docp);
			}
			else {

				// A null SentFile can only come from a reply without a Type;
				// processUnhandledXmlResponseDocument throws first in that case, so the check here
				// guards the later get calls.
				SentFile sf = registerSentFileByDpsResponse(docp, reservedFile.getToken());
				if (null == sf) {
					throw new IllegalStateException("Failed to parse response for sent file");
				}
				// The result is saved under the reply-derived name first; the put afterwards
				// replaces that name with the local file's name in the returned object only.
				saveSendResultFile(docp, (String)sf.get("filename"));
				sf.put("filename", reservedFile.getName());

				processSentReservedFileByResponse(reservedFile, (String)sf.get("type"));
			}
		}
		else {

    		throw new IllegalStateException("Empty response, instead of expected Xml Document");
		}
	}

	/**
	 * Signs the message text inside the content producer and, when SaveOutSignedURL is set, posts
	 * the signed bytes there and checks that endpoint's answer. The same bytes are then sent to
	 * the DPS send endpoint, and DPS's raw reply is returned.
	 */
	protected byte[]
	sendMessageToDpsSaveSignedResultWWW(String rdocstr) throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {

		final LocalDateTime localDateTime = getServerTime();

		final int sendPASTimeout = ((Double)getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue()*1000;

		return sendXmlRequestGetByteArray(
				getDpsEndpSend(),
				rdocstr,
				(requestXML) -> {

				//SEND
				byte[] signedResult = getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime);

				// A plain cast, unlike the toString calls elsewhere, lets a missing value arrive
				// as null and take the skip branch.
				String saveOutSignedURL = (String) getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL");
				if (null == saveOutSignedURL || saveOutSignedURL.isEmpty()) {
					LogWrapper.log(log, Level.INFO, "SaveOutSignedURL is not provided");
					return signedResult;
				}

				int sendDisTimeOut = ((Double)getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue()*1000;
				final HttpURLConnection conn = getHttpsTransport().createHttpRequest("POST", saveOutSignedURL, sendDisTimeOut, getHttpsTransport().getCryptoCore().getSslFactory());
				conn.setRequestProperty("Content-Type", "text/xml; " + HttpsTransport.CT_CHARSET_UTF8);

				LogWrapper.logRequest(log, conn);

				conn.setDoOutput(true);
	            // The signed bytes are posted unchanged, so the stored copy matches what DPS
	            // receives.
	            conn.getOutputStream().write(signedResult);

	            final int responseCode = conn.getResponseCode();
	            LogWrapper.log(log, Level.INFO, "RESPONSE CODE <"+conn.getURL().toString()+"> "+responseCode);
	            LogWrapper.logRequestResponse(log, conn);

	            // parse response
	            checkDisResponseWWW(conn);

				return signedResult;
				},
				sendPASTimeout
		);
	}


	/**
	 * Only WWW and FILE sending are handled here: every REST hook throws except the parse hook,
	 * which returns false.
	 */
	@Override
	protected Map<String, Object> getNextMsgRest() throws IOException, SAXException, ParserConfigurationException {
		throw new IllegalStateException("RESET mode is not supported in LITAS");
	}

	@Override
	protected void doSendRest(String filename, String token) throws Exception {
		throw new IllegalStateException("REST mode is not supported in LITAS");
	}

	@Override
	protected Map<String, Object> sendMessageToDpsSaveSignedResultRest(String rdocstr, String correlationId) {
		throw new IllegalStateException("REST mode is not supported in LITAS");
	}

	@Override
	protected boolean parseDpsResponseSaveResultRest(Map<String, Object> json, String token) throws IOException, TransformerException, SAXException, ParserConfigurationException {
		return false;
	}

	/**
	 * Proxies a request to DPS. When requestParam is exactly GET, endPoint is fetched; a response
	 * judged as an expired session triggers doRegister and one retry, and a null body becomes
	 * empty. Any other requestParam is posted unsigned as the XML body. The result goes into root
	 * as response (UTF-8 text), or as response_b64 when responseTypeParam equals binary, ignoring
	 * case.
	 */
	@Override
	public void handleRequest(String endPoint, String requestParam, String responseTypeParam, Map<String, Object> root) throws Exception {
	    final boolean binary = "binary".equalsIgnoreCase(responseTypeParam);
		// contentEquals is case-sensitive, so "get" is posted as an XML body instead of being
		// fetched.
		if (requestParam.contentEquals("GET")) {
			byte[] resp = getDpsRequestBytes(endPoint, DEFAULT_DPS_TIMEOUT);
			if (isSessionExpired(resp)) {
				LogWrapper.log(log, Level.INFO, "Refreshing registration due to expiration");
				doRegister();
				resp = getDpsRequestBytes(endPoint, DEFAULT_DPS_TIMEOUT);
			}
			if (null == resp) resp = new byte[0];
			if (binary) {
				root.put("response_b64", Base64.getEncoder().encodeToString(resp));
			} else {
				root.put("response", new String(resp, StandardCharsets.UTF_8));
			}
		}
		else {
			// POST
			final Document dpsResponse = sendXmlRequestGetXmlDocument(
					endPoint,
					requestParam,
					new DefaultXmlContentProducer(),
					DEFAULT_DPS_TIMEOUT
			);
			// The POST reply is serialised again from its parsed root element, so the returned
			// text is the parsed document, not the raw response bytes.
			String xml = XmlHelper.nodeToString(dpsResponse.getDocumentElement());
			if (binary) {
				root.put("response_b64", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
			} else {
				root.put("response", xml);
			}
		}
	}
}
