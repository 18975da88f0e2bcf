/*
 * Encodes the request XML string as UTF-8 bytes without parsing or changing its content, giving
 * the simplest implementation of the content-producer hook.
 */
package org.evsazo.xml;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public class DefaultXmlContentProducer implements XmlContentProducer
{

	@Override
	public byte[] onProduceXml(String requestXML) throws IOException, XPathExpressionException, SAXException, ParserConfigurationException, MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException, InstantiationException, NoSuchFieldException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		DataOutputStream dos = new DataOutputStream(baos);
		
		// Characters go through a UTF-8 writer into the byte buffer, so a non-ASCII character such
		// as "é" becomes two bytes.
		Writer osw = new OutputStreamWriter(dos,StandardCharsets.UTF_8);
		osw.write(requestXML);
		osw.flush();
		// Closing the writer flushes it and closes the wrapped streams, but the byte buffer can
		// still be read afterwards.
		osw.close();
		
		
		// The result is exactly the UTF-8 encoding of requestXML.
		return baos.toByteArray();
	}

	
}
