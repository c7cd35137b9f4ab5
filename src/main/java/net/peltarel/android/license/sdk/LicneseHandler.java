/*
 * Builds License objects from licence XML fed through a SAX parser; callers read the result with
 * getLicenses once parsing ends. startElement clears the shared text buffer and opens a new
 * License on each license tag. characters appends text, which may arrive in several chunks.
 * endElement trims that text and stores it in the open licence by element name, and the closing
 * license tag adds the licence to the list. Elements are matched on qName only, and an empty
 * element stores an empty string rather than leaving the field null.
 */
package net.peltarel.android.license.sdk;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the licence XML: &lt;licenses&gt;&lt;license&gt; elements holding packagename and, where
 * bound, userid, imei, iccid and usage (the limit).
 */
public class LicneseHandler extends DefaultHandler {
    private final List<License> licenses = new ArrayList<License>();
    private final StringBuilder text = new StringBuilder();
    private License current;

    public List<License> getLicenses() {
        return licenses;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) {
        // Clearing at every start tag keeps a parent's text out of a child's value, so only text
        // since the last tag reaches endElement.
        text.setLength(0);
        if ("license".equals(qName)) {
            current = new License();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String value = text.toString().trim();
        text.setLength(0);
        // Tags outside a license element, such as the licenses root, are ignored, so their text
        // never lands in a licence.
        if (current == null) {
            return;
        }
        if ("license".equals(qName)) {
            licenses.add(current);
            current = null;
        } else if ("packagename".equals(qName)) {
            current.packageName = value;
        } else if ("userid".equals(qName)) {
            current.userId = value;
        } else if ("imei".equals(qName)) {
            current.imei = value;
        } else if ("iccid".equals(qName)) {
            current.iccid = value;
        } else if ("usage".equals(qName)) {
            // A non-numeric limit throws NumberFormatException and stops the parse; an omitted
            // usage element leaves the limit at -1, which isValid reads as unlimited.
            current.usageLimit = Integer.parseInt(value);
        }
    }
}
