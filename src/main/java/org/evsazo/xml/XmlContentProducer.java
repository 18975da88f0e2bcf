/*
 * Declares the one hook that turns request XML text into a byte array. Its wide throws clause lets
 * an implementation parse, transform, sign or use reflection and pass any of those checked
 * exceptions straight to its caller.
 */
package org.evsazo.xml;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import xades4j.XAdES4jException;

public interface XmlContentProducer {

	/**
	 * The default implementation returns the text unchanged as UTF-8 bytes.
	 */
	public abstract byte[] onProduceXml(String requestXML) throws IOException, XPathExpressionException, SAXException,ParserConfigurationException,  MarshalException, XMLSignatureException, TransformerException, XAdES4jException, GeneralSecurityException , NoSuchMethodException ,  IllegalAccessException ,  InvocationTargetException ,  ClassNotFoundException ,  InstantiationException, NoSuchFieldException ;

}
