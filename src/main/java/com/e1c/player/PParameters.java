/*
 * Holds named parameters as PValue objects and builds them from two text formats: XML with a
 * parameters root element holding parameter children, and a semicolon-separated list of name=value
 * pairs. Neither parser throws: errors are logged, any half-built map is discarded, and an empty
 * set is returned. A missing name reads back as a new empty PValue rather than null.
 */
package com.e1c.player;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class PParameters {
    public PParameters() {
        m_data = new HashMap<String, PValue>();
    }

    /**
     * The map is stored by reference, so later changes the caller makes to it show through here.
     */
    public PParameters(HashMap<String, PValue> data) {
        m_data = data;
    }

    public boolean hasParameter(String name)
    {
        return m_data.containsKey(name);
    }

    public PValue getValue(String name)
    {
        if (m_data.containsKey(name))
            return m_data.get(name);
        else
            return new PValue();
    }

    static public PParameters fromXML(String xml) {
        if (xml == null || xml.length() == 0)
            return new PParameters();

        PParameters params = new PParameters();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // external entities resolve to nothing
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = db.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element root = doc.getDocumentElement();

            // Tag names are compared ignoring case, so both Parameters and PARAMETERS are
            // accepted.
            if (!root.getTagName().equalsIgnoreCase("parameters"))
                throw new Exception("wrong format");

            NodeList children = root.getChildNodes();
            // A root with no children is treated as an error: it is logged and empty parameters
            // are returned.
            if(children.getLength() == 0)
                throw new Exception("no parameters");

            HashMap<String, PValue> data = new HashMap<String, PValue>();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node node = children.item(i);

                // Every child node must be a parameter element; text nodes, including whitespace
                // between tags, and comments make the whole document fail.
                if(node.getNodeType() != Node.ELEMENT_NODE)
                    throw new Exception("wrong format");

                Element el = (Element) node;
                if(!el.getTagName().equalsIgnoreCase("parameter"))
                    throw new Exception("wrong format");

                // Name, encoding and text are trimmed at both ends; a missing attribute comes back
                // as an empty string.
                String name  = el.getAttribute("name").replaceAll("\\s+$", "").replaceAll("^\\s+", "");
                String encoding = el.getAttribute("data_encoding").replaceAll("\\s+$", "").replaceAll("^\\s+", "");
                String txt =  el.getTextContent().replaceAll("\\s+$", "").replaceAll("^\\s+", "");
                // The base64 check ignores case, and the decoded bytes become a string in the
                // platform default charset.
                if(encoding.equalsIgnoreCase("base64")) {
                    txt  = new String(PBase64.decode(txt));
                }

                // Entries with an empty name or empty value are skipped; a repeated name
                // overwrites the earlier value.
                if(name.length() > 0 && txt.length() > 0)
                    data.put(name, new PValue(txt));
            }

            // If every entry was skipped, the empty parameters created above are returned.
            if(data.size() > 0)
                params = new PParameters(data);


        } catch (Exception e) {
            PLogger.write("PParameters::fromXML:" + e.getMessage());
        }
        return params;
    }
    static public PParameters fromStringList(String list) {
        if (list == null || list.length() == 0)
            return new PParameters();

        PParameters params = new PParameters();
        try {
            HashMap<String, PValue> data = new HashMap<String, PValue>();
            // For example "x = 1; y=2;z" gives x mapped to 1 and y mapped to 2, while z is dropped
            // because it has no equals sign.
            String[] arr = list.split(";");
            for(String p : arr){
                // Only the first two pieces are used, so "a=b=c" maps a to b, "a=" is dropped, and
                // "=5" stores 5 under an empty name.
                String[] ps =  p.split("=");
                if(ps.length >= 2) {
                    String name = ps[0].replaceAll("\\s+$", "").replaceAll("^\\s+", "");
                    String txt = ps[1].replaceAll("\\s+$", "").replaceAll("^\\s+", "");
                    data.put(name, new PValue(txt));
                }
            }

            if(data.size() > 0)
                params = new PParameters(data);

        } catch (Exception e) {
            PLogger.write("PParameters::fromStringList:" + e.getMessage());
        }
        return params;
    }

    private HashMap<String, PValue> m_data;
}
