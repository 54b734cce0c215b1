package palio.config;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reading of the XML configuration. A missing element is null, a missing attribute is null, and
 * the properties of an element are its attributes.
 */
public class ConfigurationUtils
{
	/**
	 * The direct children of parent with that name; never null.
	 */
	public static Iterator<Element> getElements(Element parent, String name)
	{
		LinkedList<Element> list = new LinkedList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && n.getNodeName().equals(name))
					list.add((Element) n);
		return list.iterator();
	}

	public static Element getElement(Element parent, String name)
	{
		Iterator<Element> it = getElements(parent, name);
		return it.hasNext() ? it.next() : null;
	}

	public static String[] getAttribiutes(Element elm, String[] names)
	{
		String[] values = new String[names.length];
		if (elm != null)
			for (int i = 0; i < names.length; i++)
				if (elm.hasAttribute(names[i]))
					values[i] = elm.getAttribute(names[i]);
		return values;
	}

	public static boolean isFilled(String s)
	{
		return s != null && s.trim().length() > 0;
	}

	public static boolean parseBoolean(String s)
	{
		return Boolean.valueOf(s.trim()).booleanValue();
	}

	public static Properties getProperties(Element elm)
	{
		Properties p = new Properties();
		if (elm != null)
		{
			NamedNodeMap attrs = elm.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
				p.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return p;
	}

	/**
	 * The properties of a service element, with "class" set to the listener class that runs it.
	 */
	public static Properties createPropertiesForService(Element elm, String className)
	{
		Properties p = getProperties(elm);
		p.setProperty("class", className);
		return p;
	}

	public static Document loadDocumentFromFile(File file) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}
}
