// Stand-in for the billing host's XMLUtils (DOM, XPath and XSLT helpers): only the members the ipn module calls.
package ru.seltevo.common;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch( ParserConfigurationException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** a new child element of parent */
	public static Element newElement( Element parent, String name )
	{
		Element result = parent.getOwnerDocument().createElement( name );
		parent.appendChild( result );
		return result;
	}

	/** the first element named name below node, null if none */
	public static Element getElement( Node node, String name )
	{
		if( node == null )
		{
			return null;
		}
		NodeList list = node instanceof Document ? ( (Document)node ).getElementsByTagName( name )
			: node instanceof Element ? ( (Element)node ).getElementsByTagName( name ) : null;
		return list != null && list.getLength() > 0 ? (Element)list.item( 0 ) : null;
	}

	public static Node getNode( Node node, String name )
	{
		return getElement( node, name );
	}

	public static String getAttributeValue( Node node, String name, String def )
	{
		if( !( node instanceof Element ) || !( (Element)node ).hasAttribute( name ) )
		{
			return def;
		}
		return ( (Element)node ).getAttribute( name );
	}

	public static String getAttribute( Element element, String name )
	{
		return getAttributeValue( element, name, null );
	}

	public static String getAttribute( Element element, String name, String def )
	{
		return getAttributeValue( element, name, def );
	}

	/** the element children in a node list */
	public static List<Element> elements( NodeList list )
	{
		List<Element> result = new ArrayList<Element>();
		for( int i = 0; list != null && i < list.getLength(); i++ )
		{
			if( list.item( i ) instanceof Element )
			{
				result.add( (Element)list.item( i ) );
			}
		}
		return result;
	}

	private static Object evaluate( Node node, String xpath, javax.xml.namespace.QName type )
	{
		try
		{
			return XPathFactory.newInstance().newXPath().evaluate( xpath, node, type );
		}
		catch( XPathExpressionException e )
		{
			throw new IllegalArgumentException( "Bad XPath " + xpath, e );
		}
	}

	/** the first element the XPath expression selects, null if none */
	public static Element selectElement( Node node, String xpath )
	{
		Object result = evaluate( node, xpath, XPathConstants.NODE );
		return result instanceof Element ? (Element)result : null;
	}

	/** the nodes the XPath expression selects, counted from the document (or node) */
	public static NodeList selectNodesFromDocElement( Node node, String xpath )
	{
		return (NodeList)evaluate( node, xpath, XPathConstants.NODESET );
	}

	/** the text the XPath expression selects (an attribute, an element's text), def if nothing */
	public static String selectText( Node node, String xpath, String def )
	{
		Node result = (Node)evaluate( node, xpath, XPathConstants.NODE );
		return result == null ? def : result.getTextContent();
	}

	/** transforms the document with the stylesheet at xsltUrl and writes the result */
	public static void xmlToHtml( Document doc, String xsltUrl, Writer out, String encoding )
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer( new StreamSource( xsltUrl ) );
		transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
		transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
	}
}
