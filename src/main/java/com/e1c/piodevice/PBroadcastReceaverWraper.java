/*
 * Converts each received intent into an XML string and passes it to the owner's sendData. The
 * document has an action root carrying the configured action name, a category child with the
 * configured category name, and a fields element with one field child per configured entry. Each
 * field's key is the field name, and its value is the matching intent extra, PBase64-encoded from
 * UTF-8. The field map is the same object the owner filled in open, so names and types come from
 * the open parameters.
 */
package com.e1c.piodevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.e1c.player.PBase64;
import com.e1c.player.PLogger;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PBroadcastReceaverWraper extends BroadcastReceiver {

    private PBroadcastReceaver m_Owner = null;
    private HashMap<String,PBroadcastReceaverDataField> m_DataFields = new HashMap<>();

    PBroadcastReceaverWraper(PBroadcastReceaver owner, HashMap<String,PBroadcastReceaverDataField> fields ) {
        PLogger.write("PBroadcastReceaverWraper: <init> start");
        m_Owner = owner;
        m_DataFields = fields;
        PLogger.write("PBroadcastReceaverWraper: <init> end");
    }

    /**
     * Joins the items with the delimiter between them: "a","b","c" with "," gives "a,b,c", and a
     * null or empty list gives "".
     */
    private static String stringsJoin(String delimiter, List<String> strings) {
        String outputString = "";
        if ((strings != null) && (strings.size() > 0)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.size(); ++i) {
                sb.append(strings.get(i));
                if (i != strings.size() - 1) {
                    sb.append(delimiter);
                }
            }
            outputString = sb.toString();
        }
        return outputString;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        PLogger.write("PBroadcastReceaverWraper: " + "onReceive start");
        PLogger.write("Context: " + context.toString());
        PLogger.write("intent: " + intent.toString());
        // With no owner or no fields there is nothing to report, so the intent is ignored.
        if(m_Owner == null || m_DataFields == null || m_DataFields.size() == 0){
            PLogger.write("PBroadcastReceaverWraper: " + "not initialized properly");
            return;
        }
        // The names come from the owner's configuration, not from the intent itself.
        String action_name = m_Owner.actionName();
        String category_name = m_Owner.actionCategoryName();
        try{
            DocumentBuilderFactory icFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder icBuilder = icFactory.newDocumentBuilder();
            Document doc = icBuilder.newDocument();
            Element mainRootElement = doc.createElement("action");
            doc.appendChild(mainRootElement);

            Attr attrib_action_name = doc.createAttribute("name");
            attrib_action_name.setValue(action_name);
            mainRootElement.setAttributeNode(attrib_action_name);

            Element categoryElement = doc.createElement("category");
            mainRootElement.appendChild(categoryElement);

            Attr attrib_category_name = doc.createAttribute("name");
            attrib_category_name.setValue(category_name);
            categoryElement.setAttributeNode(attrib_category_name);

            Element fieldsElement = doc.createElement("fields");
            mainRootElement.appendChild(fieldsElement);

            // iterating through all fields
            Element field;
            // HashMap iteration order is unspecified, so the field elements may not follow the
            // order given in the fields parameter.
            Iterator<Map.Entry<String, PBroadcastReceaverDataField>> iterator = m_DataFields.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, PBroadcastReceaverDataField> pair = iterator.next();
                PBroadcastReceaverDataField el = pair.getValue();

                field = doc.createElement("field");
                fieldsElement.appendChild(field);

                // set key=field name
                Attr ref = doc.createAttribute("key");
                ref.setValue(el.name());
                field.setAttributeNode(ref);

                // set value
                String value = "";
                // Only string fields are read; every other type code leaves the value empty.
                // getStringExtra returns null when the extra is missing or is not a String.
                switch(el.type()){
                    case PBroadcastReceaverDataField.TYPE_STRING:
                        value = intent.getStringExtra(el.name());
                        break;
                }
                // a missing extra is sent as an empty value
                if(value == null)
                    value = "";

                // set attribute to field element
                Attr objRef = doc.createAttribute("value");
                // Only non-empty text is encoded, so an empty value attribute always means there
                // was no string text to send.
                if(value.length() > 0)
                    value = PBase64.encodeToString(value.getBytes(Charset.forName("UTF-8")), false);
                objRef.setValue(value);
                field.setAttributeNode(objRef);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            String data = writer.getBuffer().toString();
            PLogger.write("data: " + data);

            // Any exception while building or serializing the XML is logged, and the intent is
            // dropped without notifying the owner.
            m_Owner.sendData(data);
        }catch(Exception e){
            PLogger.write("Exeption: " + e.toString());
        }
    }
}
