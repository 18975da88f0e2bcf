/*
 * Specializes LitasDpsTransport by overriding only the send and receive endpoint paths and the
 * folder name; all request handling is inherited.
 */
package org.evsazo.transport;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.text.ParseException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class NeoLitasDpsTransport extends LitasDpsTransport {

	@Override
	public String getDpsEndpSend() {
		return "/_bin/nfusion.dll/s";
	}

	/**
	 * Returns the same path as getDpsEndpSend, so sending and receiving both go to one endpoint.
	 */
	@Override
	public String getDpsEndpReceive() {
		return "/_bin/nfusion.dll/s";
	}
	
	@Override
	public String getDpsFolder() {
		return "ndps";
	}

	public NeoLitasDpsTransport(HttpsTransport httpsTransport)
			throws XPathExpressionException, IOException, SAXException, ParserConfigurationException, MarshalException,
			XMLSignatureException, XAdES4jException, ParseException, NoSuchMethodException, IllegalAccessException,
			InvocationTargetException, GeneralSecurityException, ClassNotFoundException, InstantiationException {
		// Hands the transport to the parent constructor unchanged; this class keeps no state of
		// its own.
		super(httpsTransport);
	}

}
