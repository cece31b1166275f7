/*
 * Parses the WebDAV multistatus XML of a CardDAV server into simple maps, then turns them into
 * card lists or an address-book choice. readResponses makes the single streaming pass over the
 * XML; getVCards, getVCardsMap and getAddressBook only filter and reshape what it returns. Apart
 * from the root element, elements are matched by local name, so namespace prefixes in the answer
 * do not matter. newSerializer and the namespace constants serve the building of request bodies.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.text.TextUtils;
import android.util.Xml;

import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes WebDAV requests and reads the multistatus answers of a CardDAV server.
 */
public class CardDavXmlUtils {
    public static final String NS_WEBDAV = "DAV:";
    public static final String NS_CALDAV = "urn:ietf:params:xml:ns:caldav";
    public static final String NS_CARDDAV = "urn:ietf:params:xml:ns:carddav";

    public static XmlSerializer newSerializer() {
        return Xml.newSerializer();
    }

    /** The cards of a REPORT (sync-collection) answer: href (last path segment) and ETag. */
    public static List<VCardInfo> getVCards(InputStream in) throws XmlPullParserException, IOException {
        List<VCardInfo> infos = new ArrayList<>();
        for (Map<String, String> r : readResponses(in)) {
            String href = r.get("href");
            // 已删除的成员没有 etag，集合本身以 / 结尾
            if (TextUtils.isEmpty(r.get("getetag")) || href == null || href.endsWith("/")) {
                continue;
            }
            VCardInfo info = new VCardInfo();
            // Keeps only the last path segment: "/dav/u/contacts/abc.vcf" gives "abc.vcf".
            info.setHref(href.substring(href.lastIndexOf('/') + 1));
            info.seteTag(r.get("getetag"));
            infos.add(info);
        }
        return infos;
    }

    /** As {@link #getVCards}, keyed by href; null when the answer cannot be read. */
    public static Map<String, VCardInfo> getVCardsMap(InputStream in) {
        try {
            Map<String, VCardInfo> map = new HashMap<>();
            for (VCardInfo info : getVCards(in)) {
                // A later card with the same href replaces an earlier one in the map.
                map.put(info.getHref(), info);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Finds the first address book in a PROPFIND answer and stores its name and path. */
    public static void getAddressBook(InputStream in, CardDavAccountInfo accountInfo)
            throws XmlPullParserException, IOException {
        for (Map<String, String> r : readResponses(in)) {
            // The addressbook element shows up as a key with the value "", because readResponses
            // records every start tag inside a successful propstat. containsKey therefore detects
            // it without needing any text.
            if (r.containsKey("addressbook") && r.get("href") != null) {
                String href = r.get("href");
                String name = r.get("displayname");
                if (TextUtils.isEmpty(name)) {
                    // Without a displayname, the last non-empty segment of the href is used:
                    // "/dav/u/contacts/" becomes "/dav/u/contacts", then "contacts".
                    name = href.replaceAll("/+$", "");
                    name = name.substring(name.lastIndexOf('/') + 1);
                }
                accountInfo.setAddressBook(name);
                accountInfo.setAddressBookUrl(href.endsWith("/") ? href : href + "/");
                // Only the first address book is kept; if none is found, accountInfo is left
                // unchanged.
                return;
            }
        }
    }

    /**
     * Each DAV:response of a multistatus as element name -> text: its href, and the properties
     * of its propstats with status 200 (getetag, displayname, addressbook...).
     */
    private static List<Map<String, String>> readResponses(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        // The first tag must be DAV:multistatus; any other root, such as an HTML error page,
        // throws.
        if (parser.nextTag() != XmlPullParser.START_TAG || !NS_WEBDAV.equals(parser.getNamespace())
                || !"multistatus".equals(parser.getName())) {
            throw new XmlPullParserException("not a multistatus answer", parser, null);
        }
        List<Map<String, String>> responses = new ArrayList<>();
        // current is the response being filled and props the open propstat, which is null outside
        // one. open is the innermost element whose text is awaited, and status is the status text
        // of the current propstat.
        Map<String, String> current = null;
        Map<String, String> props = null;
        String open = null;
        String status = "";
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                // Each start tag overwrites open and each end tag clears it, so only text that
                // sits directly inside the innermost element is kept; text after a child has
                // closed is ignored.
                open = parser.getName();
                if ("response".equals(open)) {
                    current = new HashMap<>();
                    responses.add(current);
                } else if ("propstat".equals(open)) {
                    props = new HashMap<>();
                    status = "";
                } else if (props != null) {
                    // Recording each property start tag with "" makes empty elements, such as the
                    // children of resourcetype, visible as keys.
                    props.put(open, "");
                }
            } else if (type == XmlPullParser.TEXT && open != null && current != null) {
                String text = parser.getText().trim();
                // Outside a propstat only href text is taken; a response-level status and other
                // elements are ignored.
                if (props == null) {
                    if ("href".equals(open)) current.put("href", text);
                } else if ("status".equals(open)) {
                    status = text;
                } else {
                    props.put(open, text);
                }
            } else if (type == XmlPullParser.END_TAG) {
                open = null;
                if ("propstat".equals(parser.getName()) && current != null && props != null) {
                    // "HTTP/1.1 200 OK" contains " 200" and its properties are kept, while
                    // "HTTP/1.1 404 Not Found" is dropped, so properties the server reports
                    // missing never appear.
                    if (status.contains(" 200")) {
                        for (Map.Entry<String, String> e : props.entrySet()) {
                            // The first successful propstat to set a key wins, and a property can
                            // never overwrite the response's href.
                            if (!current.containsKey(e.getKey())) current.put(e.getKey(), e.getValue());
                        }
                    }
                    // Clearing props returns the parser to response level, so text read afterwards
                    // is again treated as response-level.
                    props = null;
                }
            }
        }
        return responses;
    }
}
