/*
 * Reads an XML answer with a pull parser and copies the text of its status, update, client and
 * retailer elements into the four public fields. Callers read these fields after parse returns.
 */
package com.mycompany.caengalretailerlogin;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Reads the retail-login server's answer:
// <response><status/><update/><client/><retailer/></response>
public class CaengalXMLParser {
    /**
     * Each field stays "" until a parse completes. An element that is missing, or that holds no
     * text, also yields "", because getOrDefault falls back to "".
     */
    public String currstatus="";
    public String currupdate="";
    public String currclient="";
    public String currretailer="";

    // The fields are set only once the whole answer has been read, so a malformed one leaves them "".
    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(in, null);
        Map<String, String> values = new HashMap<String, String>();
        String tag = "";
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                // Resetting the key here sends the whitespace between elements to the "" key, so
                // it cannot overwrite a real value. For example, "<status>OK</status>\n<update>"
                // stores "OK" under status and an empty trimmed string under "".
                tag = "";
            } else if (event == XmlPullParser.TEXT) {
                // The text is trimmed. A repeated element keeps only its last text, because put
                // overwrites the earlier entry.
                values.put(tag, parser.getText().trim());
            }
        }
        currstatus = values.getOrDefault("status", "");
        currupdate = values.getOrDefault("update", "");
        currclient = values.getOrDefault("client", "");
        currretailer = values.getOrDefault("retailer", "");
    }
}
