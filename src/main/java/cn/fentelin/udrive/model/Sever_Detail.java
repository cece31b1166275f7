package cn.fentelin.udrive.model;

import android.text.TextUtils;

import cn.fentelin.unetworking.transport.model.server.AbsRemoteServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a remote server, read from its saveToString() text (KEY=VALUE lines).
 */
public class Sever_Detail {

    private final String TYPE;
    private final String HOST;
    private final int PORT;
    private final String ALIAS;
    private final String USER;
    private final String PASSWORD;

    public Sever_Detail(AbsRemoteServer server) {
        Map<String, String> map = parse(server == null ? null : server.saveToString());
        TYPE = map.get("TYPE");
        HOST = map.get("HOST");
        ALIAS = map.get("ALIAS");
        USER = map.get("USER");
        PASSWORD = map.get("PASSWORD");
        int port = 0;
        try {
            port = Integer.parseInt(map.get("PORT"));
        } catch (NumberFormatException e) {
            port = 0;
        }
        PORT = port;
    }

    private static Map<String, String> parse(String saved) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(saved)) {
            return map;
        }
        for (String line : saved.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                // values may hold '=' themselves (passwords): split at the first one only
                map.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        return map;
    }

    public String getHOST() {
        return HOST;
    }

    public int getPORT() {
        return PORT;
    }

    public String getALIAS() {
        return ALIAS;
    }

    public String getUSER() {
        return USER;
    }

    public String getPASSWORD() {
        return PASSWORD;
    }

    /** Same account on the same server: type, host, port and user match (the password may have changed). */
    public boolean isequals(Sever_Detail other) {
        if (other == null) {
            return false;
        }
        return TextUtils.equals(TYPE, other.TYPE)
                && TextUtils.equals(HOST, other.HOST)
                && PORT == other.PORT
                && TextUtils.equals(USER, other.USER);
    }
}
