/*
 * Provides text helpers: shortening the first line of a string to fit a pixel width with "...",
 * RSA-encrypting strings to Base64, and copying text to the system clipboard.
 */
package cn.fentelin.udrive.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

public class TextUtil {

    /**
     * Cached from the first context passed to copy and reused for later calls.
     */
    private static ClipboardManager clipboardManager;

    private final static String ellipsizeStr = "...";

    /**
     * Fits only the first line of originText into width pixels as measured by paint, keeping
     * characters from both ends around "..." when it is too wide.
     */
    public static String getAdjustedEllipsizeText(Paint paint, String originText, int width) {
        String readyForComputeContent = originText.replaceAll("\r", "");
        String[] lines = readyForComputeContent.split("\n");
        // split drops trailing empty strings, so this holds only when the text is nothing but line
        // breaks, such as "\n\n".
        if (lines.length == 0) {
            return "";
        }

        String firstLine = lines[0];
        float lineWidth = paint.measureText(firstLine);
        if (lineWidth <= width) {
            return firstLine;
        }

        // 剩余的可显示宽度
        float remainingWidth = width - paint.measureText(ellipsizeStr);
        int len = firstLine.length();

        int headIdx = 0;
        int tailIdx = len - 1;

        StringBuilder sb = new StringBuilder(ellipsizeStr);
        // Alternates taking one head and one tail character while width remains; the loop stops as
        // soon as a character would use up the rest of the width.
        while (headIdx < tailIdx) {
            char headChar = firstLine.charAt(headIdx);
            remainingWidth -= paint.measureText(String.valueOf(headChar));
            if (remainingWidth > 0) {
                sb.insert(headIdx, headChar);
            } else {
                break;
            }

            char tailChar = firstLine.charAt(tailIdx);
            remainingWidth -= paint.measureText(String.valueOf(tailChar));
            if (remainingWidth > 0) {
                // Each new tail character goes right after the ellipsis, so earlier tail
                // characters shift right and keep their order: for "abcdef" the builder goes
                // "a...", "a...f", "ab...f", "ab...ef".
                sb.insert(headIdx + ellipsizeStr.length() + 1, tailChar);
            } else {
                break;
            }

            headIdx++;
            tailIdx--;
        }

        return sb.toString();
    }

    /**
     * Like getAdjustedEllipsizeText, but allows width times linesNum pixels and keeps only leading
     * characters, giving a prefix followed by "...".
     */
    public static String getAdjustedMultiLineText(Paint paint, String originalText, int width, int linesNum){
        String readyComputedText = originalText.replaceAll("\r", "");
        String[] lines = readyComputedText.split("\n");
        if (lines.length == 0) {
            return "";
        }
        String firstLine = lines[0];
        float lineWidth = paint.measureText(firstLine);
        float totalWidth = width * linesNum;
        if (lineWidth <= totalWidth){
            return firstLine;
        }

        float remainingWidth = totalWidth -paint.measureText(ellipsizeStr);
        int len = firstLine.length();

        int headIdx = 0;
        int tailIdx = len - 1;

        StringBuilder sb = new StringBuilder((ellipsizeStr));
        // At most len - 1 leading characters are kept, since the loop stops at the last index.
        while (headIdx < tailIdx){
            char headChar = firstLine.charAt(headIdx);
            remainingWidth -= paint.measureText(String.valueOf(headChar));
            if (remainingWidth > 0){
                sb.insert(headIdx, headChar);
            } else{
                break;
            }
            headIdx++;
        }

        return sb.toString();
    }

    /**
     * 获取密码加密后字符串
     *
     * @param password 加密前密码字符串
     * @return 加密后密码字符串
     * @throws GeneralSecurityException
     */
    public static String encryptByPublicKey(final String password) throws GeneralSecurityException {

        // Encrypts the whole password in one RSA block with the key from Contracts, so the
        // password bytes must fit a single PKCS#1 block; getBytes uses the platform default
        // charset.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, Contracts.getPublicKey());
        final byte[] cipherData = cipher.doFinal(password.getBytes());

        // Base64.DEFAULT wraps long output and ends it with a line break.
        return Base64.encodeToString(cipherData, Base64.DEFAULT);

    }

    /**
     * 加密
     */
    public static String publicEncrypt(String data, RSAPublicKey publicKey){
        // Encrypts UTF-8 bytes in key-sized blocks through rsaSplitCodec and wraps any failure in
        // a RuntimeException.
        try{
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(rsaSplitCodec(cipher,
                    Cipher.ENCRYPT_MODE, data.getBytes("UTF-8"), publicKey.getModulus().bitLength()), Base64.DEFAULT);
        } catch (Exception e) {
            throw new RuntimeException("加密字符串时遇到异常", e);
        }
    }

    /**
     * Runs the cipher over datas one block at a time and joins the outputs; doFinal resets the
     * cipher, so it can be reused for the next block.
     */
    private static byte[] rsaSplitCodec(Cipher cipher, int opmode, byte[] datas, int keySize) {
        int maxBlock = 0;
        if (opmode == Cipher.DECRYPT_MODE) {
            maxBlock = keySize / 8;
        } else {
            // PKCS#1 v1.5 padding takes 11 bytes of each encrypted block: a 2048-bit key gives 256
            // - 11 = 245 plaintext bytes, so 600 bytes go as 245, 245 and 110 and produce 768
            // bytes.
            maxBlock = keySize / 8 - 11;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] buff;
        int i = 0;
        try {
            while (datas.length > offSet) {
                if (datas.length - offSet > maxBlock) {
                    buff = cipher.doFinal(datas, offSet, maxBlock);
                } else {
                    buff = cipher.doFinal(datas, offSet, datas.length - offSet);
                }
                out.write(buff, 0, buff.length);
                i++;
                // Offsets are computed from the block count, so block i always starts at i times
                // maxBlock.
                offSet = i * maxBlock;
            }
        } catch (Exception e) {
            throw new RuntimeException("加解密阀值为[" + maxBlock + "]的数据时发生异常", e);
        }
        byte[] resultDatas = out.toByteArray();
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultDatas;
    }

    /**
     * Copies message to the clipboard as plain text with no label; any exception is printed and
     * not rethrown.
     */
    public static void copy(Context appContext, String message) {
        try {
            if (clipboardManager == null) {
                clipboardManager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            }
            ClipData clipData = ClipData.newPlainText(null, message);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
