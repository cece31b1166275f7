// Replacement for the ownCloud Android library (not served by any registry): parser for 207 Multi-Status answers.
package com.owncloud.android.lib.common.network;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the response elements of a DAV:multistatus document with a namespace-aware pull parser. */
public final class MultiStatusParser {

    /** One DAV:response: its raw href and the properties of its 2xx propstat blocks. */
    public static class Response {
        public String href;
        /** Status of a DAV:status directly under DAV:response, or -1. */
        public int status = -1;
        /** Property texts keyed "{namespace}localname". */
        public final Map<String, String> props = new HashMap<String, String>();
        public boolean collection;

        public String get(String namespace, String localName) {
            return props.get("{" + namespace + "}" + localName);
        }
    }

    private static final String DAV = "DAV:";

    private MultiStatusParser() {
    }

    public static List<Response> parse(InputStream in) throws IOException {
        List<Response> result = new ArrayList<Response>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(in, null);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && isDav(parser, "response")) {
                    result.add(readResponse(parser));
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new IOException("Malformed multistatus answer: " + e.getMessage());
        }
        return result;
    }

    private static boolean isDav(XmlPullParser p, String name) {
        return DAV.equals(p.getNamespace()) && name.equals(p.getName());
    }

    // positioned on <response>; returns after its end tag
    private static Response readResponse(XmlPullParser p) throws IOException, XmlPullParserException {
        Response r = new Response();
        int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1) {
                continue;
            }
            if (isDav(p, "href")) {
                r.href = readText(p).trim();
            } else if (isDav(p, "status")) {
                r.status = parseStatus(readText(p));
            } else if (isDav(p, "propstat")) {
                readPropstat(p, r);
            } else {
                skip(p);
            }
        }
        return r;
    }

    private static void readPropstat(XmlPullParser p, Response r) throws IOException, XmlPullParserException {
        Map<String, String> props = new HashMap<String, String>();
        boolean[] collection = new boolean[1];
        int status = -1;
        int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1) {
                continue;
            }
            if (isDav(p, "prop")) {
                readProp(p, props, collection);
            } else if (isDav(p, "status")) {
                status = parseStatus(readText(p));
            } else {
                skip(p);
            }
        }
        // only properties that were actually found count (404 blocks list unknown ones)
        if (status >= 200 && status < 300) {
            r.props.putAll(props);
            r.collection |= collection[0];
        }
    }

    private static void readProp(XmlPullParser p, Map<String, String> props, boolean[] collection)
            throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() != XmlPullParser.START_TAG || p.getDepth() != depth + 1) {
                continue;
            }
            String key = "{" + p.getNamespace() + "}" + p.getName();
            if (isDav(p, "resourcetype")) {
                int rtDepth = p.getDepth();
                while (next(p, rtDepth)) {
                    if (p.getEventType() == XmlPullParser.START_TAG && isDav(p, "collection")) {
                        collection[0] = true;
                    }
                }
                props.put(key, collection[0] ? "collection" : "");
            } else {
                props.put(key, readText(p).trim());
            }
        }
    }

    /** Advances one event; false once the end tag at the given depth is reached. */
    private static boolean next(XmlPullParser p, int depth) throws IOException, XmlPullParserException {
        int event = p.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("unexpected end of document");
        }
        return !(event == XmlPullParser.END_TAG && p.getDepth() == depth);
    }

    /** All text inside the current element (nested elements included); ends on its end tag. */
    private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        while (next(p, depth)) {
            if (p.getEventType() == XmlPullParser.TEXT || p.getEventType() == XmlPullParser.CDSECT
                    || p.getEventType() == XmlPullParser.ENTITY_REF) {
                String t = p.getText();
                if (t != null) {
                    sb.append(t);
                }
            }
        }
        return sb.toString();
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = p.getDepth();
        while (next(p, depth)) {
            // ignore content
        }
    }

    /** "HTTP/1.1 200 OK" -> 200; -1 if unreadable. */
    static int parseStatus(String statusLine) {
        if (statusLine == null) {
            return -1;
        }
        String[] parts = statusLine.trim().split("\\s+");
        if (parts.length >= 2) {
            try {
                return Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
}
