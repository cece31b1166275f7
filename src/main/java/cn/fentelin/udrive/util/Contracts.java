package cn.fentelin.udrive.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.fentelin.udrive.application.BaseApplication;
import cn.fentelin.udrive.model.ImageShowModel;
import cn.fentelin.udrive.model.PhotoThumbnail;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Global state of the current login: address of the NAS and the photo list handed to the viewer.
 */
public class Contracts {

    private static final String TAG = "Contracts";

    /**
     * SharedPreferences key (file "U_CLOUD") of the server's RSA public key used to encrypt passwords:
     * Base64 of the X.509 (SubjectPublicKeyInfo) encoding, PEM armour allowed. The app ships no key.
     */
    public static final String KEY_RSA_PUBLIC_KEY = "RSA_PUBLIC_KEY";

    public static String HEAD = "http://";          // "http://" or "https://"
    public static String BASIC_URL = "";            // host or IP of the NAS, without port
    public static String PORT = "80";
    public static int Depth = 0;                    // depth of the remote root folder the user may not leave
    public static boolean isNew = false;            // the NAS speaks the newer API

    // photos handed to the slide viewer by the screen that opens it
    public static ArrayList<PhotoThumbnail> thumbnailList = new ArrayList<>();
    public static ArrayList<ImageShowModel> imageShowModels = new ArrayList<>();

    public static String getUrl(String path) {
        return HEAD + BASIC_URL + ":" + PORT + path;
    }

    /** The RSA public key stored under KEY_RSA_PUBLIC_KEY, or null when none (or an invalid one) is stored. */
    public static PublicKey getPublicKey() {
        Context context = BaseApplication.getThis();
        if (context == null) {
            return null;
        }
        String encoded = Configurations.getSP(context).getString(KEY_RSA_PUBLIC_KEY, null);
        if (TextUtils.isEmpty(encoded)) {
            Log.e(TAG, "getPublicKey: no key stored");
            return null;
        }
        try {
            String body = encoded.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.decode(body, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "getPublicKey: " + e.getMessage());
            return null;
        }
    }
}
