package de.brinobex.abfallkalenderapp.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An address whose collection dates are shown: street, house number and its suffix.
 */
public class Standort {
    public String Strasse;
    public String HausNr;
    public String HausNrZusatz;
    /** House number and suffix as shown after the street, e.g. "12a". */
    public String HausNrKomplett;
    public Benachrichtigung[] Benachrichtigungen;

    /**
     * The push topic of this address. Each part is URL-encoded, which leaves only letters, digits
     * and - _ . % (space and * are written as %20 and %2A), and the parts are joined by '~', which
     * the encoding never leaves in a part, so distinct addresses give distinct topics.
     */
    public String getNotificationTopic() {
        return encode(Strasse) + "~" + encode(HausNr) + "~" + encode(HausNrZusatz);
    }

    private static String encode(String part) {
        try {
            return URLEncoder.encode(part == null ? "" : part, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
