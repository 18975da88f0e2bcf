/*
 * Exchanges signed Xchg XML envelopes with a DPS over REST: it polls for inbound messages,
 * verifies them, stores them and acknowledges them, and it signs and forwards outbound ones.
 * doReceive checks each received envelope's structure, signer certificate, timestamp and XML
 * signature, hands the document to saveReceivedSignedFile, and answers with an admi.007 that
 * either comes back from the DIS or, in FILE mode, is filled in from a template. Outbound files
 * come from the file repository (doSendFile, dispatchReserved, sendReservedFile) or from a DIS
 * queue (doSendRest, sendMessageToDpsSaveSignedResultRest, parseDpsResponseSaveResultRest). Every
 * outgoing document is signed inside a callback with the time that getServerTime returned just
 * before the request. URLs, paths and timeouts are read from the shared PAS configuration, which
 * doGetSendConfig and doGetReceiveConfig replace with what the configuration endpoints return.
 */
package org.evsazo.transport;

import java.io.ByteArrayInputStream;
import java.io.File;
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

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
import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

/**
 * DpsScheduler subclass that fixes the endpoint paths and sign type, supports REST and FILE
 * delivery, and rejects WWW mode in every WWW hook by throwing IllegalStateException.
 */
public class TakoDpsTransport extends DpsScheduler {
	private static final String RESULT_SUCCESS_TAG = "success";
	private static final String RESULT_ERROR_TAG = "error";
	/**
	 * Time of the last accepted clock check. getServerTime sets it only after the server/local
	 * difference has passed, and outside TEST it reads it to skip resynchronising for up to an
	 * hour; while it is null, the first call always synchronises.
	 */
	private Instant lastSyncTime = null;
	private static Logger log = LoggerFactory.getLogger(TakoDpsTransport.class);
	
	/**
	 * Guards only the HTTP call to the Receive endpoint in doReceive, so callers sharing this
	 * instance fetch messages one at a time while the parsing, verification and reply of each
	 * iteration run outside the lock.
	 */
	private final ReentrantLock receiveLock = new ReentrantLock();
	
	public TakoDpsTransport(HttpsTransport httpsTransport) throws XPathExpressionException, NoSuchMethodException,
	IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
	IOException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
	XAdES4jException, ParseException, GeneralSecurityException  {
		super(httpsTransport);
	}

	/**
	 * Relative endpoint paths; sendRestRequestGetJson combines them with the DPS base address,
	 * which is not set here.
	 */
	@Override
	public String getDpsEndpSend() {
		return "/Message/Send";
	}
	
	@Override
	public String getDpsEndpReceive() {
		return "/Message/Receive";
	}
	
	
	/**
	 * Sign type handed to signXmlByType for every document this class signs before sending.
	 */
	@Override
	public String getDefaultSignType() {
		return "xchg";
	}
	
	/**
	 * Delivers a verified inbound document according to the ReceiveType of the business service
	 * named in its header, and returns the DIS's admi.007 reply bytes or null.
	 */
	protected byte[] saveReceivedSignedFile(byte[] recvdoc, String correlationId, String msgSystem, String fileName)
			throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
			SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			TransformerException, XAdES4jException, GeneralSecurityException {
		HttpURLConnection conn = null;
		byte[] admi007Response = null;
		
		// toString() is called straight away, so this configuration value must be present. REST
		// posts the document to a URL, FILE writes it under a directory, and WWW or any other
		// value throws.
		String receiveType = getPasConfiguration().getSystemConfigurationValue(msgSystem, "ReceiveType").toString(); 
		if (receiveType.equals("WWW")) 
			throw new IllegalStateException("WWW mode is not supported in TAKO");
		else if (receiveType.equals("REST")) {
			Map<String, Object> respJson;
			// An empty URL skips the post and leaves the result null, so doReceive logs that no
			// accept can be sent for this message.
			String saveInSignedURL = getPasConfiguration().getSystemConfigurationValue(msgSystem, "SaveInSignedURL").toString();
			if (false == (null == saveInSignedURL || saveInSignedURL.isEmpty())) {
				// The configured timeout is a JSON number (a Double) of seconds multiplied by 1000
				// to give milliseconds, so 15.0 becomes 15000. A value of another type makes the
				// cast throw ClassCastException.
				int sysrecvdistimeout = ((Double) getPasConfiguration().getSystemConfigurationValue(msgSystem, "ReceiveDISTimeout")).intValue() * 1000;
				conn = getHttpsTransport().postXmlRestRequest(saveInSignedURL, new String(recvdoc, StandardCharsets.UTF_8),
						correlationId,
						new DefaultXmlContentProducer(),
						sysrecvdistimeout);
				// The XML carried in the DIS JSON answer is returned as the admi.007 that
				// doReceive later signs and sends back to the DPS.
				respJson = checkDisResponseRest(conn);
				admi007Response = decodeXmlFromRestResponse(respJson);
			} else
				LogWrapper.log(log, Level.INFO,  "SaveInSignedURL is not provided by " + msgSystem);

		} else if (receiveType.equals("FILE"))
		{
			// In FILE mode the directory comes from InSignedPath, and the file name is the one
			// doReceive built from the payload identifier, the BICs and the priority.
			String saveInSignedPath = getPasConfiguration().getSystemConfigurationValue(msgSystem, "InSignedPath").toString(); 
			if (null == saveInSignedPath
					|| saveInSignedPath.isEmpty())
				LogWrapper.log(log, Level.INFO,  "saveInSignedPath is not provided by " + msgSystem); 
			else {
				LogWrapper.log(log, Level.INFO,  "======== Saving signed " + fileName);
				// The target is reserved in the file repository and emptied with clean() before
				// the bytes are written. release() sits in finally so the reservation is dropped
				// even if opening or writing the stream throws.
				ReservedFile signedFile=getFileRepo().reserveFile(saveInSignedPath + "/" + fileName);
				signedFile.clean();
				try (OutputStream signedStream = signedFile.getOutputStream();) {
					signedStream.write(recvdoc);
					signedStream.flush();
				} finally {
					signedFile.release();
				}
			}
		} else
			throw new IllegalStateException("Unsupported receive type: " + receiveType);
		// Null in FILE mode and in REST mode without a SaveInSignedURL; only the FILE case makes
		// doReceive build a reply itself.
		return admi007Response;
	}
	
	/**
	 * Polls the Receive endpoint once, or repeatedly when loop is true, and handles one message
	 * per response. The token is stored on every ReceivedFile so registrations can be traced to
	 * this run.
	 */
	@Override
	public void doReceive(boolean loop, String token)
			throws XPathExpressionException,
	IOException, SAXException, ParserConfigurationException, MarshalException,
	XMLSignatureException, TransformerException, XAdES4jException,
	TransformerFactoryConfigurationError, GeneralSecurityException,
	NoSuchMethodException, IllegalAccessException, InvocationTargetException,
	ClassNotFoundException, InstantiationException, NoSuchFieldException, ParseException {
        byte[] baseDecodedXml;
        Map<String, Object> resp = null;
        
        int numProcessed = 0;

        // Both timeouts are read once per call, in seconds converted to milliseconds. The send
        // timeout is used only for the admi.007 reply posted back to the DPS.
        int receivePasTimeOut = ((Double) getPasConfiguration().getReceiveConfigurationValue("ReceivePASTimeout")).intValue() * 1000;
        int sendPasTimeOut = ((Double) getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue() * 1000;
        
        do {
			// Only the request sits inside the lock, and unlocking in finally releases it even
			// when the request throws.
			receiveLock.lock();
			try {
				resp = sendRestRequestGetJson(getDpsEndpReceive(),
						"",
						null,
						new DefaultXmlContentProducer(),
						receivePasTimeOut);
			} finally {
				receiveLock.unlock();
			}
			
			// The response must be a JSON map with both status and data; anything else aborts the
			// whole call instead of skipping one message.
			if (null == resp)
				throw new IllegalStateException("Empty response, instead of expected Xml Document");
			if (false == resp.containsKey("status")
					|| false == resp.containsKey("data"))
				throw new IllegalStateException("Invalid response json structure");
			// data may be null, so the correlation id lookup below checks for it before use.
			Map<String, Object> data = (Map<String, Object>) resp.get("data");
			// Success carries one Xchg message. Done ends the call, Error is logged and the loop
			// continues, and any other status throws.
			if (resp.get("status").equals("Success")) {
				baseDecodedXml = decodeXmlFromRestResponse(resp);
				// A Success response without embedded XML is treated as malformed and aborts the
				// call.
				if (null == baseDecodedXml)
					throw new IllegalStateException("There is no xml in response json");
				LogWrapper.dumpBytes(log, Level.DEBUG, "Received file:", baseDecodedXml);
				Document docp = XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml));
				Element root = docp.getDocumentElement();
				// Without namespace awareness the parser leaves getLocalName null, so the node
				// name is compared instead.
				String rootName = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
				if (!"Xchg".equals(rootName))
					throw new IllegalArgumentException("Expected Xchg root, found: " + rootName);
				// Only PyldDesc and ApplSpcfcInf get descriptive errors. The elements fetched
				// below with getElementsByTagName (first matching descendant) are all required,
				// and a missing one ends the call with a NullPointerException on its next
				// dereference.
				Element elPyldDesc = XmlHelper.childByLocalName(root, "PyldDesc");
				if (null == elPyldDesc)
					throw new IllegalArgumentException("Error locating PyldDesc in Xchg");
				Element elApplSpcfcInf = XmlHelper.childByLocalName(elPyldDesc, "ApplSpcfcInf");
				if (null == elApplSpcfcInf)
					throw new IllegalArgumentException("Error locating ApplSpcfcInf in PyldDesc");
				if (null == elPyldDesc ||
						null == elApplSpcfcInf)
					throw new IllegalStateException("Invalid received xml structure in response json");

				// getElementsByTagName compares the qualified tag name, so these lookups expect
				// element names without a prefix.
				Element elPyldDescPyldDtls = (Element) elPyldDesc.getElementsByTagName("PyldDtls").item(0);
				Element elPyldDescPyldDtlsCreDtAndTm = (Element) elPyldDescPyldDtls.getElementsByTagName("CreDtAndTm").item(0);
 				Element elPyldDescPyldDtlsPyldIdr = (Element) elPyldDescPyldDtls.getElementsByTagName("PyldIdr").item(0);

 				Element elPyld = (Element) root.getElementsByTagName("Pyld").item(0);
				Element elBizData = (Element) elPyld.getElementsByTagName("BizData").item(0);				

				Element elAppHdr = (Element) elBizData.getElementsByTagName("AppHdr").item(0);
				Element elAppHdrFr = (Element) elAppHdr.getElementsByTagName("Fr").item(0);
				Element elAppHdrFrFIId = (Element) elAppHdrFr.getElementsByTagName("FIId").item(0);
				Element elAppHdrFrFIIdFinInstnId = (Element) elAppHdrFrFIId.getElementsByTagName("FinInstnId").item(0);
				Element elAppHdrFrFIIdFinInstnIdBICFI = (Element) elAppHdrFrFIIdFinInstnId.getElementsByTagName("BICFI").item(0);
				
				Element elAppHdrPrty = (Element) elAppHdr.getElementsByTagName("Prty").item(0);
				
				Element elAppHdrTo = (Element) elAppHdr.getElementsByTagName("To").item(0);
				Element elAppHdrToFIId = (Element) elAppHdrTo.getElementsByTagName("FIId").item(0);
				Element elAppHdrToFIIdFinInstnId = (Element) elAppHdrToFIId.getElementsByTagName("FinInstnId").item(0);
				Element elAppHdrToFIIdFinInstnIdBICFI = (Element) elAppHdrToFIIdFinInstnId.getElementsByTagName("BICFI").item(0);
				
				Element elAppHdrBizSvc = (Element) elAppHdr.getElementsByTagName("BizSvc").item(0);

				Element elAppHdrMktPrctc = (Element) elAppHdr.getElementsByTagName("MktPrctc").item(0);				
				Element elAppHdrMktPrctcRegy = (Element) elAppHdrMktPrctc.getElementsByTagName("Regy").item(0);
				Element elAppHdrMktPrctcId = (Element) elAppHdrMktPrctc.getElementsByTagName("Id").item(0);
				// The market practice registry and id are read now because the FILE-mode reply
				// copies them into its own header.
				String strAppHdrMktPrctcRegy = XmlHelper.getCharacterDataFromElement(elAppHdrMktPrctcRegy);
				String strAppHdrMktPrctcId = XmlHelper.getCharacterDataFromElement(elAppHdrMktPrctcId);
				
				Element elPyldDescMnfstDtls = (Element) elPyldDesc.getElementsByTagName("MnfstDtls").item(0);				
				Element elPyldDescMnfstDtlsDocTp = (Element) elPyldDescMnfstDtls.getElementsByTagName("DocTp").item(0);
				String strPyldDescPyldDtlsPyldIdr = XmlHelper.getCharacterDataFromElement(elPyldDescPyldDtlsPyldIdr);

				
				String strAppHdrFrFIIdFinInstnIdBICFI = XmlHelper.getCharacterDataFromElement(elAppHdrFrFIIdFinInstnIdBICFI);
				String strAppHdrToFIIdFinInstnIdBICFI = XmlHelper.getCharacterDataFromElement(elAppHdrToFIIdFinInstnIdBICFI);
				String strAppHdrBizSvc = XmlHelper.getCharacterDataFromElement(elAppHdrBizSvc);
				String strAppHdrPrty = XmlHelper.getCharacterDataFromElement(elAppHdrPrty);
				String strPyldDescMnfstDtlsDocTp = XmlHelper.getCharacterDataFromElement(elPyldDescMnfstDtlsDocTp);
				String msgDate = XmlHelper.getCharacterDataFromElement(elPyldDescPyldDtlsCreDtAndTm);	
				// Collects the metadata that is logged as JSON at each step and, once a reply has
				// been accepted, registered with the file repository.
				ReceivedFile receivedFile = new ReceivedFile(token);
				receivedFile.put("id", strPyldDescPyldDtlsPyldIdr);
				
				// The sender's BizMsgIdr becomes the RltdRef/Ref of the FILE-mode reply. The Rltd
				// block is optional and only fills relatedid when present.
				Element elAppHdrBizMsgIdr = (Element) elAppHdr.getElementsByTagName("BizMsgIdr").item(0);
				String strAppHdrBizMsgIdr = XmlHelper.getCharacterDataFromElement(elAppHdrBizMsgIdr);
				Element elAppHdrRltd = (Element) elAppHdr.getElementsByTagName("Rltd").item(0);
				if(null != elAppHdrRltd) {
					Element elAppHdrRltdBizMsgIdr = (Element) elAppHdrRltd.getElementsByTagName("BizMsgIdr").item(0);
					String strAppHdrRltdBizMsgIdr = XmlHelper.getCharacterDataFromElement(elAppHdrRltdBizMsgIdr);	
					receivedFile.put("relatedid", strAppHdrRltdBizMsgIdr);
				}
				
				// The correlation id comes from the Receive response, not from the XML, and may
				// stay null. It is passed both to the DIS save and to the reply request.
				String correlationId = null;
				if (null != data
						&& data.containsKey("correlationId")) {
					correlationId = (String) data.get("correlationId");
					receivedFile.put("correlationId", correlationId);
				}
				
				receivedFile.put("sender", strAppHdrFrFIIdFinInstnIdBICFI);
				receivedFile.put("receiver", strAppHdrToFIIdFinInstnIdBICFI);
				receivedFile.put("priority", strAppHdrPrty);
				receivedFile.put("system", strAppHdrBizSvc);
				receivedFile.put("date", msgDate);					
				// Built as PyldIdr-fromBIC-toBIC-priority.xml, for example
				// P1-AAAAXX11-BBBBYY22-NORM.xml. The name returned by requireSimpleFileName is
				// used for both logging and saving.
				String processedfilename =  requireSimpleFileName(strPyldDescPyldDtlsPyldIdr + "-" + strAppHdrFrFIIdFinInstnIdBICFI + "-" + strAppHdrToFIIdFinInstnIdBICFI + "-" + strAppHdrPrty + ".xml");
				receivedFile.put("filename", processedfilename);

				// A null payload identifier stops the whole call here, before any signature work
				// is done.
				if (null == strPyldDescPyldDtlsPyldIdr) 
					throw new IllegalStateException("Invalid received xml structure in response json");
				
				HashMap<String, Object> logRecFile = new HashMap<String, Object>();
				logRecFile.put("message", "Veryfing received file");
				logRecFile.put("file", receivedFile);
				LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logRecFile));
	            // Unsigned messages abort the call instead of being logged as failed
	            // verifications.
	            Element sig = XmlHelper.getSignatureElementFromDocument(docp);
	            if (null == sig)
	        		throw new IllegalStateException("received xml is not signed!");

				Collection<X509CRL> usedCrls = new ArrayList<X509CRL>();
				// usedCrls starts empty and is shared with the timestamp check and certificate
				// validation below. Those steps receive it only when ConsoleServlet.VALIDATE is
				// set.
				X509Certificate cert = getHttpsTransport().getVerificationCertificateFromSignature(
						docp,
						getHttpsTransport().getTrustStore(),
						getHttpsTransport().getCryptoCore().getSignCertificate(),
						usedCrls);
				Date certValidForDate = null;
				Map<String, Object> errorDesc = null;
	            // The signature timestamp is optional. When it verifies and is issued under a
	            // trusted CA, its generation time is the date at which the certificate is checked.
	            Element timeStamp = (Element) sig.getElementsByTagNameNS("*", "SignatureTimeStamp").item(0);
	            Map<String, Object> tstDesc = null;
				if (null != timeStamp) {
					try {
						tstDesc = new HashMap<String, Object>();
				    	TSTInfo tstinfo = VerifyXmlSignature.verifyTimeStamp(docp, getHttpsTransport().getTrustStore(), ConsoleServlet.VALIDATE ? usedCrls : null, tstDesc);
				    	// verifyTimeStamp fills tstDesc. Only the first signer's certificate entry
				    	// is inspected, and it must carry trusted_ca equal to Boolean.TRUE.
				    	ArrayList<Object> signers = (ArrayList)tstDesc.get("signers");
	            		Map<?,?> signer0 = null != signers ? (Map<?,?>) signers.get(0) : null;
	            		Map<?,?> signer0cert = null != signer0 ? (Map<?,?>) signer0.get("certificate") : null;
	            	    if(null != tstinfo
	            	    		&& null != signer0cert
	            	    		&& Boolean.TRUE.equals(signer0cert.get("trusted_ca"))) {
	            	    	certValidForDate = tstinfo.getGenTime().getDate();
	            	    }
					} catch (Exception ex) {
						// Builds a one-line cause chain such as "IllegalStateException: a <--
						// IOException: b". A cause whose text equals its wrapper's is skipped, and
						// the walk stops at a null cause or a self-reference. Leaving errorDesc
						// non-null here blocks signature verification later even if the
						// certificate passes.
						errorDesc = new HashMap<String, Object>();
			            Throwable cause = null;
			            StringBuilder bld = new StringBuilder(ex.toString());
			            Throwable result = ex;
			            while (null != (cause = result.getCause())
			            		&& result != cause) {
			            	if (false == result.toString().equals(cause.toString()))
			            		bld.append(" <-- " + cause.toString());
			                result = cause;
			            }
			            errorDesc.put("timestamp_exception", bld.toString());
						LogWrapper.logException(log, ex);
					}
				}

				// Without a usable timestamp, the signer's own SigningTime is the fallback date.
				// If neither exists, null is passed on to validateCertificate.
				if (null == certValidForDate) {
		            Element signingTimeEl = (Element) sig.getElementsByTagNameNS("*", "SigningTime").item(0);
					if (null != signingTimeEl) {
						String xmlDate = XmlHelper.getCharacterDataFromElement(signingTimeEl);
						// OffsetDateTime.parse needs an ISO value with an offset such as Z or
						// +02:00. A value without one throws DateTimeParseException, which ends
						// doReceive.
						OffsetDateTime odt = OffsetDateTime.parse(xmlDate);
				        certValidForDate = Date.from(odt.toInstant());
					}
				}
				
				// A certificate outside the trust store's CAs replaces any earlier errorDesc,
				// including a timestamp error, with a single cert_exception entry.
				if (false == getHttpsTransport().getTrustStore().certificateIssuedByTrustedCA(cert)) {
					errorDesc = new HashMap<String, Object>();
					errorDesc.put("cert_exception", "Certificate is not issued by Litas CA");
				} else {
					// The transport's request lock serialises the CRL refresh and the validation
					// with other users of the same HttpsTransport, and it is released in finally.
					getHttpsTransport().getRequestLock().lock();
					try {
						getHttpsTransport().retrieveCurrentTrustCrls();
						getHttpsTransport().getTrustStore().validateCertificate(cert, certValidForDate, ConsoleServlet.VALIDATE ? usedCrls : null);
					} catch (Exception ex) { 
						// Same cause-chain text as above, stored under cert_exception, so the
						// message is rejected without the exception leaving doReceive.
						errorDesc = new HashMap<String, Object>();
			            Throwable cause = null;
			            StringBuilder bld = new StringBuilder(ex.toString());
			            Throwable result = ex;
			            while (null != (cause = result.getCause())
			            		&& result != cause) {
			            	if (false == result.toString().equals(cause.toString()))
			            		bld.append(" <-- " + cause.toString());
			                result = cause;
			            }
						errorDesc.put("cert_exception", bld.toString());
						LogWrapper.logException(log, ex);
					} finally {
						getHttpsTransport().getRequestLock().unlock();
					}
					
					// The signature is checked only when no earlier step recorded an error. A
					// non-null result from the first call triggers a second call with the third
					// argument false, and that second result decides acceptance.
					if (null == errorDesc) {
						boolean fixedVerification = false;
						errorDesc = VerifyXmlSignature.verifySignature(docp, cert, true, fixedVerification);
						if (null != errorDesc)
							errorDesc = VerifyXmlSignature.verifySignature(docp, cert, false, fixedVerification);
					}
				}
				
				// A null errorDesc means the certificate, the optional timestamp and the signature
				// all passed.
				if (null == errorDesc) {
					LogWrapper.log(log, Level.INFO, "Receiving System: " + strAppHdrBizSvc);
					HashMap<String, Object> logRecSignedFile = new HashMap<String, Object>();
					logRecSignedFile.put("message", "Saving received signed file");
					logRecSignedFile.put("file", receivedFile);
					LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logRecSignedFile));

					// The business service from AppHdr/BizSvc selects the system configuration
					// used to store the document. In REST mode the return value is the DIS's
					// reply.
					byte[] admi007respb = saveReceivedSignedFile(baseDecodedXml, correlationId, strAppHdrBizSvc, processedfilename);
					String admi007resp  = null;
					if (null != admi007respb) {
						admi007resp = new String(admi007respb, StandardCharsets.UTF_8);
						HashMap<String, Object> logAdmi007Resp = new HashMap<String, Object>();
						logAdmi007Resp.put("message", "Got admi007 in response after saving received signed file");
						logAdmi007Resp.put("file", receivedFile);
						LogWrapper.dumpBytes(log, Level.DEBUG, XmlHelper.toJson(logAdmi007Resp), admi007respb);
					} else {
						HashMap<String, Object> logAdmi007Resp = new HashMap<String, Object>();
						logAdmi007Resp.put("message", "No admi007 in response after saving received signed file");
						logAdmi007Resp.put("file", receivedFile);
						LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logAdmi007Resp));
					}

					// Server time is taken once here and used both for the reply's timestamps and
					// for signing it, so the two agree.
					final LocalDateTime localDateTime = getServerTime();
					String receiveType = getPasConfiguration().getSystemConfigurationValue(strAppHdrBizSvc, "ReceiveType").toString(); 
					
					// Only FILE mode builds an admi.007 locally. In REST mode admi007resp stays as
					// saveReceivedSignedFile returned it.
					if(receiveType.equals("FILE"))
					{
						String strDocumentRctAckRptReqHdlgStsCd = "";
						// For an incoming admi.007_LB the status code is read from
						// Document/RctAck/Rpt/ReqHdlg/StsCd; for other document types it stays
						// empty.
						if(strPyldDescMnfstDtlsDocTp.equals("admi.007_LB"))
						{
							Element elDocument = (Element) elBizData.getElementsByTagName("Document").item(0);
							Element elDocumentRctAck = (Element) elDocument.getElementsByTagName("RctAck").item(0);
							Element elDocumentRctAckRpt = (Element) elDocumentRctAck.getElementsByTagName("Rpt").item(0);
							Element elDocumentRctAckRptReqHdlg = (Element) elDocumentRctAckRpt.getElementsByTagName("ReqHdlg").item(0);
							Element elDocumentRctAckRptReqHdlgStsCd = (Element) elDocumentRctAckRptReqHdlg.getElementsByTagName("StsCd").item(0);
							strDocumentRctAckRptReqHdlgStsCd = XmlHelper.getCharacterDataFromElement(elDocumentRctAckRptReqHdlgStsCd);
						}

						
						// An incoming CTRL acknowledgement gets no reply, so admi007resp stays
						// null and the file is logged as not accepted.
						if(strDocumentRctAckRptReqHdlgStsCd.contentEquals("CTRL")){
							LogWrapper.log(log, Level.INFO, "admi.007 CTRL received, no reply in FILE mode");
						}else{

							// The template path is relative to the working directory. Its
							// existence is checked on disk before it is reserved through the file
							// repository.
							String admi007tloc = "cfgFiles/admi.007.empty.xml";
							File admi007tf = new File(admi007tloc);
							if(!admi007tf.exists())
								throw new IllegalStateException("Unable to locate admi.007 xml template");
							ReservedFile admi007t = getFileRepo().reserveFile(admi007tloc);

							Document admi007d = XmlHelper.loadDocumentFromInputStream(admi007t.getInputStream());
							admi007t.release();
							Element admi007root = admi007d.getDocumentElement();

							Element admi007PyldDesc = (Element) admi007root.getElementsByTagName("PyldDesc").item(0);
							Element admi007ApplSpcfcInf = (Element) admi007PyldDesc.getElementsByTagName("ApplSpcfcInf").item(0);
							if (null == admi007PyldDesc ||
									null == admi007ApplSpcfcInf)
								throw new IllegalStateException("Invalid admi.007 xml template structure");

							// SysUsr receives the UID from the signing certificate held by the
							// transport's crypto core.
							Element admi007ApplSpcfcInfSysUsr = (Element) admi007ApplSpcfcInf.getElementsByTagName("SysUsr").item(0);
							// Take the UID attribute from the signing certificate's subject DN
							String certUid = null;
							String[] parts = new String[0];
	            		    if (null != getHttpsTransport().getCryptoCore().getSignCertificate()) {
	            			    parts = getHttpsTransport().getCryptoCore().getSignCertificate().getSubjectDN().toString().split(",");
	            		    }
	            		    // Each comma-separated part is split at its first '='. For example,
	            		    // "CN=Name, UID=12345, O=Org" gives left " UID", which trims to UID,
	            		    // and right "12345". A later UID part overwrites an earlier one.
	            		    for(int i=0; i < parts.length; i++)
	            		    {
	            			    int p = parts[i].indexOf('=');
	            			    if(p >= 0)
	            			    {
	            				    String left = parts[i].substring(0, p);
	            				    String right = parts[i].substring(p + 1);
	            				    if(left.trim().equals("UID"))
	            				    {
	            					    certUid = right.trim();
	            				    }
	            			    }
	            		    }
	            		    if(null == certUid)
	            		    	throw new IllegalStateException("Unable to get signing certificate UID");

							admi007ApplSpcfcInfSysUsr.setTextContent(certUid);
							
							// The reply's timestamps are SERVER_ZONE local time from
							// getServerTime, with seconds but no fraction and no offset.
							DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
							String currentTime = localDateTime.format(formatter);

							Element admi007PyldDescPyldDtls = (Element) admi007PyldDesc.getElementsByTagName("PyldDtls").item(0);
							Element admi007PyldDescPyldDtlsCreDtAndTm = (Element) admi007PyldDescPyldDtls.getElementsByTagName("CreDtAndTm").item(0);
		 					admi007PyldDescPyldDtlsCreDtAndTm.setTextContent(currentTime);
							Element admi007PyldDescPyldDtlsPyldIdr = (Element) admi007PyldDescPyldDtls.getElementsByTagName("PyldIdr").item(0);
		 					admi007PyldDescPyldDtlsPyldIdr.setTextContent(strPyldDescPyldDtlsPyldIdr);

		 					Element admi007Pyld = (Element) admi007root.getElementsByTagName("Pyld").item(0);
		 					Element admi007BizData = (Element) admi007Pyld.getElementsByTagName("BizData").item(0);
		 					Element admi007BizDataDocument = (Element) admi007BizData.getElementsByTagName("Document").item(0);

				 					Element admi007AppHdr = (Element) admi007BizData.getElementsByTagName("AppHdr").item(0);
				 					Element admi007AppHdrFr = (Element) admi007AppHdr.getElementsByTagName("Fr").item(0);
				 					Element admi007AppHdrFrFIId = (Element) admi007AppHdrFr.getElementsByTagName("FIId").item(0);
				 					Element admi007AppHdrFrFIIdFinInstnId = (Element) admi007AppHdrFrFIId.getElementsByTagName("FinInstnId").item(0);
				 					Element admi007AppHdrFrFIIdFinInstnIdBICFI = (Element) admi007AppHdrFrFIIdFinInstnId.getElementsByTagName("BICFI").item(0);
				 					// From and To are swapped relative to the received header, so
				 					// the reply goes back to the original sender.
				 					admi007AppHdrFrFIIdFinInstnIdBICFI.setTextContent(strAppHdrToFIIdFinInstnIdBICFI);

				 					Element admi007AppHdrTo = (Element) admi007AppHdr.getElementsByTagName("To").item(0);
				 					Element admi007AppHdrToFIId = (Element) admi007AppHdrTo.getElementsByTagName("FIId").item(0);
				 					Element admi007AppHdrToFIIdFinInstnId = (Element) admi007AppHdrToFIId.getElementsByTagName("FinInstnId").item(0);
				 					Element admi007AppHdrToFIIdFinInstnIdBICFI = (Element) admi007AppHdrToFIIdFinInstnId.getElementsByTagName("BICFI").item(0);
				 					admi007AppHdrToFIIdFinInstnIdBICFI.setTextContent(strAppHdrFrFIIdFinInstnIdBICFI);

				 					Element admi007AppHdrMktPrctc = (Element) admi007AppHdr.getElementsByTagName("MktPrctc").item(0);

				 					Element admi007AppHdrMktPrctcRegy = (Element) admi007AppHdrMktPrctc.getElementsByTagName("Regy").item(0);
									Element admi007AppHdrMktPrctcId = (Element) admi007AppHdrMktPrctc.getElementsByTagName("Id").item(0);
									
									Element admi007AppHdrPrty = (Element) admi007AppHdr.getElementsByTagName("Prty").item(0);

				
					 				// Market practice and priority are copied unchanged from the
					 				// received header.
					 				admi007AppHdrMktPrctcRegy.setTextContent(strAppHdrMktPrctcRegy);
					 				admi007AppHdrMktPrctcId.setTextContent(strAppHdrMktPrctcId);
					 				admi007AppHdrPrty.setTextContent(strAppHdrPrty);
				 				
				 				Element admi007BizDataDocumentRctAck = (Element) admi007BizDataDocument.getElementsByTagName("RctAck").item(0);
				 					Element admi007BizDataDocumentRctAckRpt = (Element) admi007BizDataDocument.getElementsByTagName("Rpt").item(0); 
				 					Element admi007BizDataDocumentRctAckMsgId = (Element) admi007BizDataDocumentRctAck.getElementsByTagName("MsgId").item(0); 
				 					Element admi007BizDataDocumentRctAckMsgIdCreDtTm = (Element) admi007BizDataDocumentRctAckMsgId.getElementsByTagName("CreDtTm").item(0); 
				 					admi007BizDataDocumentRctAckMsgIdCreDtTm.setTextContent(currentTime);
				 					
				 					// RltdRef/Ref points to the received message's BizMsgIdr,
				 					// which ties this acknowledgement to it.
				 					Element admi007BizDataDocumentRltdRef = (Element) admi007BizDataDocumentRctAckRpt.getElementsByTagName("RltdRef").item(0); 
				 					Element admi007BizDataDocumentRltdRefRef = (Element) admi007BizDataDocumentRltdRef.getElementsByTagName("Ref").item(0); 
				 					admi007BizDataDocumentRltdRefRef.setTextContent(strAppHdrBizMsgIdr);
				 					
				 					Element admi007BizDataDocumentReqHdlg = (Element) admi007BizDataDocumentRctAckRpt.getElementsByTagName("ReqHdlg").item(0);
				 					Element admi007BizDataDocumentReqHdlgStsCd = (Element) admi007BizDataDocumentReqHdlg.getElementsByTagName("StsCd").item(0);
				 					admi007BizDataDocumentReqHdlgStsCd.setTextContent("CTRL");
				 		
    			
				 				Element admi007AppHdrBizSvc = (Element) admi007AppHdr.getElementsByTagName("BizSvc").item(0);
				 				admi007AppHdrBizSvc.setTextContent(strAppHdrBizSvc);

				 				Element admi007AppHdrBizMsgIdr = (Element) admi007AppHdr.getElementsByTagName("BizMsgIdr").item(0);
				 				// The reply's BizMsgIdr reuses the received payload identifier,
				 				// which was also written into PyldIdr above.
				 				admi007AppHdrBizMsgIdr.setTextContent(strPyldDescPyldDtlsPyldIdr);
				 				
				 				Element admi007AppHdrCreDt = (Element) admi007AppHdr.getElementsByTagName("CreDt").item(0);
				 				admi007AppHdrCreDt.setTextContent(currentTime);
				 				// Only the root element is serialised into the request body
				 				// string.
				 				admi007resp = XmlHelper.nodeToString(admi007root);
							}
						}

						// The reply is either the DIS's admi.007 (REST) or the template-built one
						// (FILE). In both cases it is signed and posted to the Send endpoint with
						// the received correlation id.
						if (null != admi007resp) {
							HashMap<String, Object> logAcc = new HashMap<String, Object>();
							logAcc.put("message", "Sending accept for file");
							logAcc.put("file", receivedFile);
							LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logAcc));
	                	    // The callback signs the final request XML with the sign type and the
	                	    // server time captured before the reply was built.
	                	    Map<String, Object> ctrlresp = sendRestRequestGetJson(getDpsEndpSend(),
	                				admi007resp,
	                				correlationId,
	                				requestXML -> {
	                	    	    	byte[] result = getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime);
	                	    			return result;
	                				},
	                				sendPasTimeOut);

	                	    // A reply not answered with status Success aborts doReceive, and the
	                	    // file is left unregistered.
	                	    if (false == ctrlresp.containsKey("status")
	                	    		|| false == ctrlresp.get("status").equals("Success")) {
	        					HashMap<String, Object> logAccErr = new HashMap<String, Object>();
	        					logAccErr.put("message", "Got Invalid response sending admi.007 CTRL");
	        					logAccErr.put("response", ctrlresp);
	        					logAccErr.put("file", receivedFile);
	                			throw new IllegalStateException(XmlHelper.toJson(logAccErr));
	                	    }
	        				HashMap<String, Object> logAccSuccess = new HashMap<String, Object>();
	        				logAccSuccess.put("message", "admi.007 CTRL sent for file");
	        				logAccSuccess.put("file", receivedFile);
	        				LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logAccSuccess));
						    // A received file is registered only after its reply has been
						    // accepted, so messages that got no reply never reach the repository's
						    // received list.
						    getFileRepo().registerReceivedFile(receivedFile);
						}
						else {
							// Covers CTRL acknowledgements in FILE mode and REST systems without a
							// reply. The document has been saved but is not registered.
							HashMap<String, Object> logNoAcc = new HashMap<String, Object>();
							logNoAcc.put("message", "Cannot send accept for file");
							logNoAcc.put("file", receivedFile);
							LogWrapper.log(log, Level.INFO, XmlHelper.toJson(logNoAcc));
						}
				} else {
					// Verification failures are logged rather than thrown. The document is neither
					// saved nor registered, and the loop continues with the next message.
					LogWrapper.log(log, Level.ERROR, XmlHelper.toJson(errorDesc));
					HashMap<String, Object> logSigVerErr = new HashMap<String, Object>();
					logSigVerErr.put("message", "Signature verification failed for file");
					logSigVerErr.put("file", receivedFile);
					LogWrapper.log(log, Level.ERROR, XmlHelper.toJson(logSigVerErr));
				}
			} else {
				if (resp.containsKey("status")
						&& resp.get("status").equals("Done")) {
					// Done ends the method at once, including in loop mode, without counting
					// toward the limit.
					if (loop)
						LogWrapper.log(log, Level.INFO,  "No More files"); 
					return;
				} else if (resp.containsKey("status")
						&& resp.get("status").equals("Error")) {
					// Error responses are logged, count toward the limit and do not stop the loop.
					HashMap<String, Object> logRespErr = new HashMap<String, Object>();
					logRespErr.put("message", "Received Error in response");
					logRespErr.put("response", resp);
					LogWrapper.log(log, Level.INFO,  XmlHelper.toJson(logRespErr)); 
				} else if (resp.containsKey("status")) {
					// The earlier structure check guarantees a status key, so any status value not
					// handled above ends up here.
					HashMap<String, Object> logInvStatus = new HashMap<String, Object>();
					logInvStatus.put("message", "Invalid Receive status");
					logInvStatus.put("response", resp);
					throw new IllegalStateException(XmlHelper.toJson(logInvStatus));
				} else
					throw new IllegalStateException("Unknown error response json structure");
			}
			// Each Success or Error response counts. In loop mode the tenth one throws
			// LimitReachedException, and with loop false the method returns after one.
			if (++numProcessed >= 10)
	        	throw new LimitReachedException("Reached a limit of number of processed files");
		} while (loop);
	}

	@Override
	protected void doSendWww(String filename, String token) {
		throw new IllegalStateException("WWW mode is not supported in TAKO");
	}

	@Override
	protected Document getNextMsgWWW() throws IOException, SAXException, ParserConfigurationException {
		throw new IllegalStateException("WWW mode is not supported in TAKO");
	}
	
	/**
	 * Sends files from the configured OutPath. With a filename, exactly that file must be
	 * reservable; without one, files are dispatched until none remain or the limit is hit.
	 */
	@Override
	protected void doSendFile(String filename, String token) throws IOException, XPathExpressionException,
	NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
	InstantiationException, NoSuchFieldException, SAXException, ParserConfigurationException,
	MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
        int numProcessed = 0;
		ReservedFile reservedFile = null;

		do {
			// reserveFileForSending receives the token and the optional filename; a null result
			// means there is nothing (more) to send.
			reservedFile = getFileRepo().reserveFileForSending(getPasConfiguration().getSendConfigurationValue("OutPath").toString(),
																			token, filename);

			if (null != reservedFile) {
				dispatchReserved(reservedFile);
				// A named file is sent once and the loop ends without counting toward the limit.
				if (null != filename)
					break;
				// With filename null the tenth dispatched file raises LimitReachedException, so
				// the loop condition's own numProcessed < 10 test is never what ends the loop.
				if (++numProcessed >= 10)
		        	throw new LimitReachedException("Reached a limit of number of processed files");
			} else {
				// A named file that cannot be reserved is an error, while an empty queue in batch
				// mode just ends the loop.
				if (null != filename)
					throw new IllegalStateException("Unable to reserve file for sending: " + filename);
				break;
			}
		} while (null != reservedFile
				&& numProcessed < 10);
	}	
	
	/**
	 * Handles the DPS answer to a message forwarded from the DIS queue. It returns false when the
	 * DPS did not report Success, which makes doSendRest stop.
	 */
	@Override
	public boolean parseDpsResponseSaveResultRest(Map<String, Object> json, String token) throws SAXException,
	IOException, ParserConfigurationException, TransformerException, XPathExpressionException,
	NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
	InstantiationException, NoSuchFieldException, MarshalException, XMLSignatureException, XAdES4jException,
	GeneralSecurityException {
        String status;
        byte[] baseDecodedXml;
        
        // status and data must both be present even on failure responses, otherwise an exception
        // is thrown instead of false being returned.
        if (null == json
        		|| false == json.containsKey("status")
        		|| false == json.containsKey("data")) 
        	throw new IllegalStateException("Missing required fields in response");
        
		status = (String) json.get("status");
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) json.get("data");
		// A null or non-Success status returns false before anything is registered.
		if (null == status
				|| false == status.equals("Success"))
			return false;
        // message and correlationId are required only on Success, because both are stored on the
        // SentFile.
        if (false == json.containsKey("message")
        		|| false == data.containsKey("correlationId")) 
        	throw new IllegalStateException("Missing required fields in response");
        
		String correlationId = (String) data.get("correlationId");

        SentFile sentFile = new SentFile(token);
        sentFile.put("correlationId", correlationId);
        sentFile.put("message", json.get("message"));
        // The SentFile is registered before the result is forwarded, so a later DIS failure leaves
        // a registered send without a forwarded result.
        getFileRepo().registerSentFile(sentFile);
	
        // SendResultURL must be present in the send configuration even when no result XML is
        // returned, because toString() runs unconditionally.
        String sendResultURL = getPasConfiguration().getSendConfigurationValue("SendResultURL").toString();
        int sendDisTimeOut = ((Double) getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue() * 1000;
        String sendResult = "";
        baseDecodedXml = decodeXmlFromRestResponse(json);
        if (null != baseDecodedXml) {
        	sendResult = new String(baseDecodedXml, StandardCharsets.UTF_8); 
			HashMap<String, Object> logRecRes = new HashMap<String, Object>();
			logRecRes.put("message", "Received result to a sent file");
			logRecRes.put("file", sentFile);
			LogWrapper.dumpBytes(log, Level.DEBUG, XmlHelper.toJson(logRecRes), baseDecodedXml);
        }
        else {
        	HashMap<String, Object> logNoRes = new HashMap<String, Object>();
			logNoRes.put("message", "No result received for sent file");
			logNoRes.put("file", sentFile);
			LogWrapper.log(log, Level.DEBUG,  XmlHelper.toJson(logNoRes));
        }
		// The result is forwarded only when both the URL and the decoded XML are non-empty, and it
		// keeps the same correlation id.
		if (false == sendResultURL.isEmpty()
				&& false == sendResult.isEmpty()) {
			HttpURLConnection conn = getHttpsTransport().postXmlRestRequest(sendResultURL,
					sendResult,
					correlationId,
					new DefaultXmlContentProducer(),
					sendDisTimeOut);
        	checkDisResponseRest(conn);
		}
		
		return true;
	}
	
	/**
	 * Proxies an arbitrary request to a DPS endpoint and stores the answer in root. Only GET can
	 * return binary content, which is Base64-encoded under response_b64.
	 */
	@Override
	public void handleRequest(String endPoint, String requestParam, String responseTypeParam, Map<String, Object> root)
	throws IOException, XPathExpressionException, NoSuchMethodException, SecurityException, IllegalAccessException,
	IllegalArgumentException, InvocationTargetException, ClassNotFoundException, InstantiationException,
	NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
	TransformerException, XAdES4jException, GeneralSecurityException {
		boolean binary = "binary".equalsIgnoreCase(responseTypeParam);
	    // requestParam is either the exact word GET or the body to send. The comparison is
	    // case-sensitive, so "get" would be posted as the body.
	    if (requestParam.contentEquals("GET")) {
			byte[] resp = getDpsRequestBytes(endPoint, DEFAULT_DPS_TIMEOUT);
			// After an expired session, doRegister is called and the GET is repeated once; the
			// second answer is used even if it is expired again.
			if (isSessionExpired(resp)) {
				LogWrapper.log(log, Level.INFO, "Refreshing registration due to expiration");
	        	doRegister();
	        	resp = getDpsRequestBytes(endPoint, DEFAULT_DPS_TIMEOUT);
	        }
			// A missing body becomes an empty array, so the caller receives "" or an empty Base64
			// string rather than nothing.
			if (null == resp) {
				resp = new byte[0];
			}
			if (binary) {
				root.put("response_b64", Base64.getEncoder().encodeToString(resp));
			} else {
				root.put("response", new String(resp, StandardCharsets.UTF_8));
			}
	    } else {
			if (binary) {
				LogWrapper.log(log, Level.WARN,
						"Ignoring responseType=binary for non-GET request to <" + endPoint + ">; returning JSON object");
			}
			// Non-GET requests go through the JSON helper with no correlation id, and the parsed
			// map is stored as is.
			Map<String, Object> resp = sendRestRequestGetJson(endPoint,
					requestParam, null,
					new DefaultXmlContentProducer(), DEFAULT_DPS_TIMEOUT);
	        root.put("response", resp);
	    }
	}
	
	/**
	 * Returns null without contacting any server.
	 */
	@Override
	public String doCreateSession() {
		return null;
	}

	
	/**
	 * Reports success without recording the event anywhere.
	 */
	@Override
	public boolean doAddEvent(String type, String message) {
		return true;
	}

	/**
	 * Returns the current time in SERVER_ZONE. Outside DEMO mode, and when DPS time is enabled, it
	 * verifies against the DPS Time endpoint that the local clock is within a minute of the
	 * server.
	 */
	@Override
	public LocalDateTime getServerTime() throws XPathExpressionException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException,
	SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
	XAdES4jException, GeneralSecurityException {
		// DEMO mode and a disabled USE_DPS_TIME flag return the local clock and leave lastSyncTime
		// unchanged.
		if (CryptoCore.PROVIDER_TYPES.DEMO == CryptoCore.PROVIDER_TYPE
				|| false == USE_DPS_TIME)
			return LocalDateTime.now(SignCryptoCore.SERVER_ZONE);
        // Outside TEST, a sync less than an hour old is reused. In that case the local clock is
        // returned in SERVER_ZONE, as a fresh sync returns server time.
        if (CryptoCore.PROVIDER_TYPES.TEST != CryptoCore.PROVIDER_TYPE
        		&& null != lastSyncTime
        		&& Duration.between(lastSyncTime, Instant.now()).toHours() < 1)
    		return LocalDateTime.now(SignCryptoCore.SERVER_ZONE);
        LogWrapper.log(log, Level.INFO, "Synchronizing time");
        String jsonTime;
        try {
            // The Time endpoint returns a JSON string. Any failure in fetching or parsing is
            // rethrown as IllegalStateException carrying only the message text.
            String jsonResponse = getDpsRequest("Time", DEFAULT_DPS_TIMEOUT);
            jsonTime = (String) XmlHelper.parseJson(jsonResponse);
		} catch (Exception ex) {
			throw new IllegalStateException("Error while synchronizing time - " + ex.getMessage());
		}

		// The server value must be an ISO date-time with an offset; it is converted to an Instant
		// and then to local time in SERVER_ZONE.
		OffsetDateTime jsonodt = OffsetDateTime.parse(jsonTime);
		Date tempServerTime = Date.from(jsonodt.toInstant());
		
        LocalDateTime serverTime = LocalDateTime.ofInstant(tempServerTime.toInstant(),  SignCryptoCore.SERVER_ZONE);
        Instant iServerTime = tempServerTime.toInstant();
        Instant iNow = Instant.now();
        // The difference is local minus server. For example, a local clock 65 seconds ahead gives
        // PT1M5S, which is at least 60 seconds and throws outside TEST; 59 seconds in either
        // direction passes.
        Duration dDiff = Duration.between(iServerTime, iNow);
        LogWrapper.log(log, Level.INFO, "Server time [" + iServerTime + "], Local time ["+ iNow + "], Diff: " + dDiff.toString());
	    if (CryptoCore.PROVIDER_TYPES.TEST != CryptoCore.PROVIDER_TYPE
	    		&& dDiff.abs().getSeconds() >= 60)
	       	throw new IllegalStateException("Server Clock difference of more than one minute detected");
	    // lastSyncTime is set only after the clock check has passed, so a failed check forces a
	    // new sync on the next call.
	    lastSyncTime = Instant.now();
		return serverTime;
	}
	
	/**
	 * WWW responses are never parsed, so false is returned without reading the document.
	 */
	@Override
	protected boolean parseDpsResponseSaveResultWWW(byte[] docba, String token) throws IOException,
	TransformerException, SAXException, ParserConfigurationException {
		return false;
	}

	/**
	 * Logs into the token repository held by the HTTPS transport and returns the access token it
	 * holds afterwards.
	 */
	@Override
	public String doRegister() throws XPathExpressionException, NoSuchMethodException, SecurityException,
	IllegalAccessException, IllegalArgumentException, InvocationTargetException, ClassNotFoundException,
	InstantiationException, NoSuchFieldException, IOException, SAXException, ParserConfigurationException,
	MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException {
		getHttpsTransport().loginToXenolitasRepo();
		return getHttpsTransport().getXenolitasRepo().getAccessToken();
	}
		

	@Override
	public String doLogout() throws IOException, XPathExpressionException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException,
	ParserConfigurationException, SAXException, XAdES4jException, MarshalException, XMLSignatureException,
	TransformerException, GeneralSecurityException {
		// A SecurityException while retracting is logged and swallowed. Whatever token the
		// repository still reports is returned.
		try {
			getHttpsTransport().getXenolitasRepo().retractToken();
		} catch (SecurityException ex) {
			LogWrapper.logException(log, ex);
		}
		return getHttpsTransport().getXenolitasRepo().getAccessToken();
	}

	/**
	 * Fetches the send configuration and installs it in the PAS configuration, then returns the
	 * whole parsed response.
	 */
	@Override
	public Map<String, Object> doGetSendConfig() throws IOException, XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			TransformerException, XAdES4jException, GeneralSecurityException {
		HttpURLConnection conn = getHttpsTransport()
				.getRestRequest(DPS_CONFIG_URL + "/dps/SendProcessConfig.ashx", DEFAULT_DPS_TIMEOUT);
		String json = getHttpsTransport().getResponseAsString(conn);
		Map<String, Object> sendJson = (Map<String, Object>) XmlHelper.parseJson(json);
		// success false with an error text throws that text. success false without one falls
		// through to the invalid-configuration exception.
		if (sendJson.containsKey(RESULT_SUCCESS_TAG)
				&& sendJson.get(RESULT_SUCCESS_TAG).equals(false)) {
			if (sendJson.containsKey(RESULT_ERROR_TAG))
				throw new IllegalStateException((String) sendJson.get(RESULT_ERROR_TAG));
		}
		if (sendJson.containsKey(RESULT_SUCCESS_TAG)
				&& sendJson.get(RESULT_SUCCESS_TAG).equals(true)
				&& sendJson.containsKey("config")) {
			Map<?, ?> config = (Map<?, ?>) sendJson.get("config");
			// Keys are converted to String so the PAS configuration receives a Map<String,
			// Object>; values are copied as parsed.
			Map<String, Object> configRemapped = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : config.entrySet()) {
				configRemapped.put(entry.getKey().toString(), entry.getValue());
			}
			getPasConfiguration().setSendConfiguration(configRemapped);
			return sendJson;
		} else
			throw new IllegalStateException("Invalid configuration received");
	}

	/**
	 * Fetches the receive configuration plus the per-system list. Unlike the send variant, a
	 * response without success, config or systems is returned without updating anything and
	 * without throwing.
	 */
	@Override
	public Map<String, Object> doGetReceiveConfig() throws IOException, XPathExpressionException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException,
			NoSuchFieldException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException,
			TransformerException, XAdES4jException, GeneralSecurityException {
		HttpURLConnection conn = getHttpsTransport()
				.getRestRequest(DPS_CONFIG_URL + "/dps/ReceiveProcessConfig.ashx", DEFAULT_DPS_TIMEOUT);
		String json = getHttpsTransport().getResponseAsString(conn);
		Map<String, Object> receiveJson = (Map<String, Object>) XmlHelper.parseJson(json);
		if (receiveJson.containsKey(RESULT_SUCCESS_TAG)
				&& receiveJson.get(RESULT_SUCCESS_TAG).equals(false)) {
			if (receiveJson.containsKey(RESULT_ERROR_TAG))
				throw new IllegalStateException((String) receiveJson.get(RESULT_ERROR_TAG));
		}
		if (receiveJson.containsKey(RESULT_SUCCESS_TAG)
				&& receiveJson.get(RESULT_SUCCESS_TAG).equals(true)
				&& receiveJson.containsKey("config")
				&& receiveJson.containsKey("systems")) {
			Map<?, ?> config = (Map<?, ?>) receiveJson.get("config");
			Map<String, Object> configRemapped = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : config.entrySet()) {
				configRemapped.put(entry.getKey().toString(), entry.getValue());
			}
			// The parser is expected to return JSON arrays as Object[]; each element must be a
			// map.
			Object[] systemsList = (Object[]) receiveJson.get("systems");
			Map<String, Map<String, Object>> systemsListRemapped = new HashMap<String, Map<String, Object>>();
			for (Object sysobj : systemsList) {
				Map<?, ?> system = (Map<?, ?>) sysobj;
				Map<String, Object> systemRemapped = new HashMap<String, Object>();
				for (Map.Entry<?, ?> entry : system.entrySet()) {
					systemRemapped.put(entry.getKey().toString(), entry.getValue());
				}
				// Systems are keyed by their System value, so a duplicate name keeps the last
				// entry, and an entry without System throws NullPointerException.
				systemsListRemapped.put(systemRemapped.get("System").toString(), systemRemapped);
			}
			getPasConfiguration().setReceiveConfiguration(configRemapped, systemsListRemapped);
		}
		return receiveJson;
	}

	/**
	 * Posts a reserved file's XML to the Send endpoint with no correlation id and returns the
	 * parsed JSON answer.
	 */
	public Map<String, Object> sendReservedFile(ReservedFile rf, int timeout) throws XPathExpressionException, IOException,
	SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
	XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException,
	InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException {
        // Server time is taken once before the request, so the signature time does not depend on
        // how long the request takes.
        final LocalDateTime localDateTime = getServerTime();
	    return sendRestRequestGetJson(getDpsEndpSend(),
				XmlHelper.loadXmlFromInputStreamOmitDeclaration(rf.getInputStream()),
				null,
				requestXML -> {
                    byte[] result = getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime);
                    // A copy of the signed bytes is written to OutSignedPath under the reserved
                    // file's name before they are returned for sending; files without a name are
                    // not copied.
                    if(null != rf.getName()) {
                        LogWrapper.log(log, Level.INFO, "======== Saving send signed " + rf.getName());
                        ReservedFile signedFile=getFileRepo().reserveFile(getPasConfiguration().getSendConfigurationValue("OutSignedPath").toString() + "/" + rf.getName());
                        signedFile.clean();
                        try (OutputStream signedStream = signedFile.getOutputStream();) {
                            signedStream.write(result);
                            signedStream.flush();
                        } finally {
                            signedFile.release();
                        }
                    }

                    return result;
                },
				timeout);
	}

	/**
	 * Writes a DPS result document under SendResultPath. String.valueOf turns a null name into
	 * "null" before the name check.
	 */
	protected void saveSendResultFile(Document doc, String fileName) throws TransformerException, IOException {
		LogWrapper.log(log, Level.INFO,  "======== Saving received result " + fileName);
		ReservedFile resultFile=getFileRepo().reserveFile(getPasConfiguration().getSendConfigurationValue("SendResultPath").toString() + "/" + requireSimpleFileName(String.valueOf(fileName)));
		resultFile.clean();
		try (
				OutputStream os = resultFile.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os, StandardCharsets.UTF_8);
				) {
			// Secure processing is enabled, and output is UTF-8 with an XML declaration and
			// two-space indentation.
			TransformerFactory tf = TransformerFactory.newInstance();
			tf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			tf.setAttribute("indent-number", 2);
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(osw));
	        os.flush();
		} finally {
			resultFile.release();
		}
	}
	
	/**
	 * Sends one reserved file and, on a response with message, data and correlationId, records the
	 * send and moves the file to SentPath.
	 */
	@Override
	public void dispatchReserved(ReservedFile reservedFile)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
	    // SendPASTimeout seconds are converted to milliseconds, for example 30.0 becomes 30000.
	    int sendPasTimeOut = ((Double) getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue() * 1000;
        SentFile sf = new SentFile(reservedFile.getToken());
	    Map<String, Object> respJson = sendReservedFile(reservedFile, sendPasTimeOut);
	    if (null != respJson
	    		&& respJson.containsKey("message")
	    		&& respJson.containsKey("data")) {
	        @SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) respJson.get("data");
	        // The correlation id from the DPS becomes both the SentFile key and the result file's
	        // name.
	        if (data.containsKey("correlationId")) {
	        	sf.put("filename", reservedFile.getName());
	        	sf.put("correlationId", data.get("correlationId"));
	        	sf.put("message", respJson.get("message"));
	        	
    	        String sendResult = "";
    	        // The optional result XML is logged and then saved; with no result, only a debug
    	        // entry is written.
    	        byte[] baseDecodedXml = decodeXmlFromRestResponse(respJson);
    	        if (null != baseDecodedXml) {
    	        	sendResult = new String(baseDecodedXml, StandardCharsets.UTF_8); 
    				HashMap<String, Object> logRecRes = new HashMap<String, Object>();
    				logRecRes.put("message", "Received result to a sent file");
    				logRecRes.put("file", sf);
    				LogWrapper.dumpBytes(log, Level.DEBUG, XmlHelper.toJson(logRecRes), baseDecodedXml);
    	        }
    	        else {
    	        	HashMap<String, Object> logNoRes = new HashMap<String, Object>();
    				logNoRes.put("message", "No result received for sent file");
    				logNoRes.put("file", sf);
    				LogWrapper.log(log, Level.DEBUG,  XmlHelper.toJson(logNoRes));
    	        }
    			// The bytes are parsed into a Document again so saveSendResultFile can write them
    			// re-indented.
    			if (false == sendResult.isEmpty()) {
    				saveSendResultFile(XmlHelper.loadDocumentFromInputStream(new ByteArrayInputStream(baseDecodedXml)),
    						(String) data.get("correlationId"));
    			}
    	        // The file is registered before the move to SentPath, then its reservation is
    	        // released.
    	        getFileRepo().registerSentFile(sf);
    	        
    	        getFileRepo().remReservedFileAndMove(reservedFile, getPasConfiguration().getSendConfigurationValue("SentPath").toString());
    	        reservedFile.release();
			} else 
	        	throw new IllegalStateException("Missing correlationId field in response");

		} else 
        	throw new IllegalStateException("Missing data field in response");
	}
	
    /**
     * Asks the DIS for the next outbound message by posting an empty body to NextMsgURL, and
     * returns the DIS JSON.
     */
    @Override
    protected Map<String, Object> getNextMsgRest() throws XPathExpressionException, NoSuchMethodException,
    SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
    ClassNotFoundException, InstantiationException, NoSuchFieldException, IOException, SAXException,
    ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException,
    XAdES4jException, GeneralSecurityException {
        Map<String, Object> respJson;
        HttpURLConnection conn;

    	String nextMsgUrl = getPasConfiguration().getSendConfigurationValue("NextMsgURL").toString();
        int sendPasTimeOut = ((Double) getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue() * 1000;
        conn = getHttpsTransport().postXmlRestRequest(nextMsgUrl,
				"",
				null,
				new DefaultXmlContentProducer(),
				sendPasTimeOut);

        respJson = checkDisResponseRest(conn);
        // A null parse result aborts the call. An answer without XML is still returned, and
        // doSendRest reads that as an empty queue.
        if (null == respJson)
        	throw new IllegalStateException("Missing data field in response");
        return respJson;
    }
    
	/**
	 * Forwards messages from the DIS queue to the DPS: one message when filename is given (the
	 * name itself is not used), otherwise until the queue is empty, an error occurs, or the limit
	 * is reached.
	 */
	@Override
	protected void doSendRest(String filename, String token) throws Exception {
        boolean loop = null == filename;
        int numProcessed = 0;

		do {
	        Map<String, Object> nextMsgJson = getNextMsgRest();
			byte[] baseDecodedXml = decodeXmlFromRestResponse(nextMsgJson);
	        @SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) nextMsgJson.get("data");
	        
			// A response without XML means the queue is empty and ends the loop normally.
			if (null == baseDecodedXml) {
				if (loop)
					LogWrapper.log(log, Level.INFO,  "No More files"); 
				break;
			}
	        // Each queued message needs a correlation id, which is carried through the DPS send
	        // and the result forwarding.
	        if (null == data
	        		|| false == data.containsKey("correlationId")) 
	        	throw new IllegalStateException("Missing required fields in response");
	        String correlationId = (String) data.get("correlationId");
	        LogWrapper.dumpBytes(log, Level.DEBUG, "Sending file: ", baseDecodedXml);
	        
	        String rdocstr = new String(baseDecodedXml, StandardCharsets.UTF_8);
	        Map<String, Object> respSaveJson = sendMessageToDpsSaveSignedResultRest(rdocstr, correlationId);
			if (null == respSaveJson)
	        	throw new IllegalStateException("Empty response, instead of expected Format");
	        // A DPS response other than Success stops the loop after logging but does not throw.
	        if (false == parseDpsResponseSaveResultRest(respSaveJson, token)) {
				LogWrapper.log(log, Level.INFO,  "Finish processing due to response error"); 
				break;
	        }
			// In loop mode the tenth forwarded message throws LimitReachedException, and a
			// single-file call ends after one.
			if (++numProcessed >= 10)
	        	throw new LimitReachedException("Reached a limit of number of processed files");
		} while (loop
				&& numProcessed < 10);
	}

	/**
	 * Posts a DIS message to the Send endpoint under its correlation id. The signing callback also
	 * posts the signed copy back to the DIS when SaveOutSignedURL is set.
	 */
	@Override
	protected Map<String, Object> sendMessageToDpsSaveSignedResultRest(String rdocstr, String correlationId)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException,
			MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchFieldException {
        // As in sendReservedFile, server time is fetched once and reused by the callback for
        // signing.
        final LocalDateTime localDateTime = getServerTime();
        int sendPASTimeout = ((Double) getPasConfiguration().getSendConfigurationValue("SendPASTimeout")).intValue() * 1000;
		return sendRestRequestGetJson(getDpsEndpSend(),
				rdocstr,
				correlationId,
				requestXML -> {
					byte[] signedResult = getHttpsTransport().signXmlByType(requestXML, getDefaultSignType(), localDateTime);
        			// Unlike other settings this one is cast rather than converted with toString,
        			// so a missing value is handled by the null check that follows.
        			String saveOutSignedURL = (String) getPasConfiguration().getSendConfigurationValue("SaveOutSignedURL");
					if (null == saveOutSignedURL
							|| saveOutSignedURL.isEmpty())
						LogWrapper.log(log, Level.INFO,  "SaveOutSignedURL is not provided"); 
					else {
						int sendDisTimeOut = ((Double) getPasConfiguration().getSendConfigurationValue("SendDISTimeout")).intValue() * 1000;
						HttpURLConnection conn = getHttpsTransport().postXmlRestRequest(saveOutSignedURL,
								new String(signedResult, StandardCharsets.UTF_8),
								correlationId,
								new DefaultXmlContentProducer(),
								sendDisTimeOut);
						// The DIS answer is checked before the signed bytes are returned, so the
						// DPS request is sent only after the signed copy has been stored.
						checkDisResponseRest(conn);
					}
					return signedResult;
				},
				sendPASTimeout);
	}
}
