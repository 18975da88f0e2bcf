package org.evsazo.xml;

import java.security.NoSuchProviderException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CustomUriDereferencer implements URIDereferencer
{
	private static final String ERROR_OBTAINING_XML_STREAM_DATA = "Error obtaining XML stream data";
	private static final String ID_ATTR_NAME = "Id";
	
	private final URIDereferencer defaultUriDereferencer;
	private final Document doc;
	
	/**
	 * Construct a new CustomUriDereferencer.
	 *
	 * @param doc The document containing the resource to be dereferenced
	 * @throws NoSuchProviderException if the XMLDSig provider is not available
	 */
	public CustomUriDereferencer(Document doc) throws NoSuchProviderException
	{
		this.defaultUriDereferencer = XMLSignatureFactory.getInstance("DOM", "XMLDSig").getURIDereferencer();
		this.doc = doc;
	}
	
	/**
	 * Dereference the given URI with the default dereferencer, falling back to
	 * an Id lookup in the document on failure.
	 *
	 * @param uriRef A URIReference that wraps the URI specified in the Reference
	 *    URI attribute
	 * @param context An XMLCryptoContext that contains context information for
	 *    the dereferencing operation (see {@link XMLCryptoContext#getBaseURI})
	 * @return the Data represented by the URI
	 * @throws URIReferenceException if the URI cannot be resolved
	 */
	@Override
	public Data dereference(URIReference uriRef, XMLCryptoContext context) throws URIReferenceException
	{
		try
		{
			// Default behavior first
			return defaultUriDereferencer.dereference(uriRef, context);
		}
		catch (Exception e)
		{
			// fallback to custom
			
			String uri = uriRef.getURI();
			
			// Resolve the target node by id
			String uriValue = ((DOMURIReference) uriRef).getHere() != null
					? ((Attr) ((DOMURIReference) uriRef).getHere()).getNodeValue()
					: uri;
			
			Node targetNode = resolveTargetNode(uriValue, doc);
			
			if (targetNode == null)
			{
				throw new URIReferenceException("Cannot resolve URI: " + uri, e);
			}
			
			// If we found the node, try to extract it
			try
			{
				return getStreamData(targetNode);
			}
			catch (Exception ex)
			{
				throw new URIReferenceException(ERROR_OBTAINING_XML_STREAM_DATA + ": " + ex, ex);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Data getStreamData(Node root)
	{
		return new NodeSetData<Node>()
		{
			@Override
			public Iterator<Node> iterator()
			{
				return new Iterator<Node>()
				{
					private final Queue<Node> queue = initQueue(root);
					
					private Queue<Node> initQueue(Node rootNode)
					{
						Queue<Node> q = new LinkedList<>();
						q.add(rootNode);
						return q;
					}
					
					@Override
					public boolean hasNext()
					{
						return !queue.isEmpty();
					}
					
					@Override
					public Node next()
					{
						if (queue.isEmpty())
						{
							throw new NoSuchElementException("No more nodes in the iterator");
						}
						
						Node node = queue.poll();
						
						// Adding child nodes to the queue
						Node child = node.getFirstChild();
						while (child != null)
						{
							queue.add(child);
							child = child.getNextSibling();
						}
						
						return node;
					}
				};
			}
		};
	}

	/**
	 * Resolve a target Node from the URI string (e.g., {@code #a_123})
	 * by looking up by Id or using the fallback method.
	 *
	 * @param uriValue the URI value (may start with {@code #} or be empty)
	 * @param doc the Document in which to search
	 * @return the resolved Node, or the document itself if no valid URI is provided; {@code null} if not found
	 */
	private static Node resolveTargetNode(String uriValue, Document doc)
	{
		if (uriValue != null && !uriValue.isEmpty())
		{
			String id = uriValue.startsWith("#") ? uriValue.substring(1) : uriValue;
			Element byId = doc.getElementById(id);
			return byId != null ? byId : getElementByIdFallback(doc, id);
		}
		return doc; // fallback to the document itself if an empty URI is provided
	}

	/**
	 * Fallback search for an element with attribute {@code ID_ATTR_NAME} equal to {@code nodeId}.
	 *
	 * @param doc the Document in which to search
	 * @param nodeId the ID to search for (without the {@code #} prefix)
	 * @return the matching Element, or {@code null} if not found or if more than one element carries that Id
	 */
	private static Element getElementByIdFallback(Document doc, String nodeId)
	{
		NodeList nodes = doc.getElementsByTagName("*");
		Element found = null;
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				NamedNodeMap attrs = node.getAttributes();
				
				for (int j = 0; j < attrs.getLength(); j++)
				{
					Node attr = attrs.item(j);
					
					// this should only check (case insensitive) for attributes named "Id" (ID_ATTR_NAME)
					if (ID_ATTR_NAME.equalsIgnoreCase(attr.getNodeName()) && nodeId.equals(attr.getNodeValue()))
					{
						if (node instanceof Element)
						{
							if (found != null && found != node)
							{
								// the Id is ambiguous: more than one element carries it
								return null;
							}
							found = (Element) node;
							break;
						}
					}
				}
			}
		}
		
		return found;
	}
}
