/*
 * Static helpers that parse XML from strings or streams into namespace-aware DOM documents and
 * write nodes back to text without an XML declaration. They also copy streams, convert JSON
 * through one shared Jetty codec, and turn an XML error response into an IOException. The
 * signature lookup picks a fixed element path from the root's name and allows at most one XMLDSig
 * Signature at that place.
 */
package org.evsazo.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.evsazo.server.LogWrapper;
import org.eclipse.jetty.util.ajax.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper
{
	private static Logger log = LoggerFactory.getLogger(XmlHelper.class);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private XmlHelper()
	{
	}

	/**
	 * One codec instance serves every JSON call.
	 */
	private static final JSON JSON_CODEC = new JSON();

	public static String toJson(Object json)
	{
		return JSON_CODEC.toJSON(json);
	}
	
	public static Object parseJson(String jsonStr){
		// Returns whatever object the codec builds for the JSON value, so callers must cast the
		// result.
		return JSON_CODEC.parse(new JSON.StringSource(jsonStr));
	}

	/* Serialize a node to a string without XML declaration */
	public static String nodeToString(Node node) throws TransformerException
	{
		// A new factory and transformer are made on each call, with secure processing on; the node
		// and all its descendants are written without an XML declaration.
		StringWriter sw = new StringWriter();
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, java.nio.charset.StandardCharsets.UTF_8.name());
		transformer.transform(new DOMSource(node), new StreamResult(sw));

		return sw.toString();
	}

	public static String getCharacterDataFromElement(Element e)
	{
		
		// Only the first child is checked: for <Code>42</Code> this returns "42", and an empty
		// element or one that starts with a child element returns null. A leading comment also
		// counts as CharacterData, so its text would be returned.
		Node child = e.getFirstChild();
		if (child instanceof CharacterData)
		{
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return null;
	}

	public static Document loadDocumentFromInputStream(java.io.InputStream is) throws SAXException, IOException, ParserConfigurationException
	{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Namespace awareness is needed so getLocalName and getNamespaceURI return values, which
		// the signature lookup depends on.
		dbf.setNamespaceAware(true);

		DocumentBuilder builder = dbf.newDocumentBuilder();
		return builder.parse(is);

	}

	public static String loadXmlFromInputStreamOmitDeclaration(java.io.InputStream is) throws SAXException, IOException, ParserConfigurationException, TransformerException
	{

		// Only the root element is written back, so the declaration and any comments or
		// instructions outside the root are dropped.
		Document doc = loadDocumentFromInputStream(is);
		Node root = doc.getDocumentElement();

		return nodeToString(root);

	}

	public static long copy(InputStream readStream, OutputStream writeStream) throws IOException
	{
		// Reads in 4096-byte chunks until read returns -1 and adds the real length of each read;
		// for 10000 bytes the reads give 4096, 4096 and 1808, and the method returns 10000.
		// Neither stream is flushed or closed.
		int bytesread = -1;
		byte[] b = new byte[4096];

		long count = 0;

		bytesread = readStream.read(b);

		while (bytesread != -1)
		{
			writeStream.write(b, 0, bytesread);
			count += bytesread;
			bytesread = readStream.read(b);

		}
		return count;
	}

	public static byte[] readBytesFromStream(InputStream readStream) throws IOException
	{
		byte[] byteArr = null;

		// Reads readStream to its end without closing it; an empty stream gives a zero-length
		// array.
		try (ByteArrayOutputStream writeStream = new ByteArrayOutputStream())
		{
			copy(readStream, writeStream);
			writeStream.flush();
			byteArr = writeStream.toByteArray();
		}

		return byteArr;
	}

	public static Document loadDocumentFromString(String str) throws SAXException, IOException, ParserConfigurationException
	{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setNamespaceAware(true);

		DocumentBuilder builder = dbf.newDocumentBuilder();

		// Parsing from a character reader means characters are already decoded, so an encoding
		// named in the declaration does not change how the text is read.
		InputSource is = new InputSource(new StringReader(str));

		return builder.parse(is);

	}

	public static void processXmlErrorResponse(Document doc) throws IOException, TransformerException
	{
		// Logs the whole response, then always throws an IOException of the form "code: result"
		// built from the first Code and Result elements found anywhere under the root; it never
		// returns normally.
		Element root = doc.getDocumentElement();

		LogWrapper.log(log, Level.INFO, "Processing Xml Error: ");
		LogWrapper.dumpStr(log, Level.INFO, nodeToString(root));

		NodeList l;
		Element result, code;

		l = root.getElementsByTagName("Result");

		result = (Element) l.item(0);

		l = root.getElementsByTagName("Code");

		code = (Element) l.item(0);

		throw new IOException(getCharacterDataFromElement(code) + ": " + getCharacterDataFromElement(result));

	}

	/* Util: immediate child with local name localName */
	public static Element childByLocalName(Element parent, String localName)
	{
		// Returns the first direct child element whose local name matches, or null; it uses the
		// node name when there is no local name, as in documents parsed without namespace
		// awareness.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				String ln = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (localName.equals(ln))
					return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Resolve the Signature element using expected XSI structure:
	 * - root = EDoc: Signature is a direct child of root
	 * - root = Xchg: Signature is child of Xchg/PyldDesc/ApplSpcfcInf/Sgntr
	 * Finds the single Element with NamespaceURI = http://www.w3.org/2000/09/xmldsig# and LocalName = Signature
	 * at that location; more than one is an error.
	 */
	public static Element getSignatureElementFromDocument(Document signedXml)  
	{
		Element root = signedXml.getDocumentElement();
		// Like childByLocalName, it uses the node name when the document was parsed without
		// namespaces.
		String rootName = root.getLocalName() != null ? root.getLocalName() : root.getNodeName();
		Element parent;

		if ("EDoc".equals(rootName))
		{
			parent = root;
		}
		else if ("Xchg".equals(rootName))
		{
			Element pyldDesc = childByLocalName(root, "PyldDesc");
			Element applSpcfcInf = (pyldDesc == null) ? null : childByLocalName(pyldDesc, "ApplSpcfcInf");
			parent = (applSpcfcInf == null) ? null : childByLocalName(applSpcfcInf, "Sgntr");
		}
		else
		{
			// Any root other than EDoc or Xchg gives null.
			return null;
		}

		// A missing step in the Xchg path also gives null instead of an exception.
		if (parent == null)
			return null;

		Element sig = null;
		
		// Only direct children of the chosen parent are checked, so a Signature nested deeper is
		// not found.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE
					&& "http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
					&& "Signature".equals(n.getLocalName()))
			{
				// A second match makes the location ambiguous, so the method throws instead of
				// choosing one.
				if (sig != null)
					throw new IllegalStateException("Document contains more than one Signature at the expected location");
				
				sig = (Element) n;
			}
		}
		return sig;
	}

}
