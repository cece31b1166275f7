/*
 * Builds and parses the binary file-description message. Every multi-byte number is 4 bytes,
 * little-endian. Variable fields are padded up to a multiple of 4 bytes. The layout is: byte 0 is
 * the header marker and byte 3 the type, with bytes 1–2 left zero. Bytes 4–7 hold the total length
 * and bytes 8–11 the file-name length. Then come the padded name, the description length, the
 * padded description, the file size and the MD5 digest. createFileDescriptionRequest writes this
 * layout and resolveFileDescriptionRequest reads it back with bounds checks, logging each field.
 * The private helpers do length encoding, MD5 hashing and hex output.
 */
package cn.fentelin.udrive.transmit.processor;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BytesProcessor {
    /**
     * Only the first byte of this marker is written to the message.
     */
    private static final String HEADER="U-File";
    private static final int TYPE_FILE_DESCRIPTION=1;
    private static final int TYPE_FILE_CONTENT=2;
    private static final String TAG="BYTE_PROCESSOR";

    /**
     * Returns null if the file does not exist, the description is null or empty, or UTF-8/US-ASCII
     * encoding is unavailable.
     */
    public static byte[] createFileDescriptionRequest(File file,String description){
        byte[] target=null;

        if (file.exists() && !TextUtils.isEmpty(description)){
            try {
                byte header=HEADER.getBytes("US-ASCII")[0];
                byte type=TYPE_FILE_DESCRIPTION;
                byte[] lengthHeader=new byte[0];

                byte[] fileNameLengthHeader=new byte[0];
                byte[] fileNameBytes=file.getName().getBytes("UTF-8");
                int fileNameLength=fileNameBytes.length;
                // Rounds up to whole 4-byte blocks: 5 bytes gives (4/4)+1 = 2 blocks, or 8 bytes.
                // 0 bytes still gives 1 block, because -1/4 truncates to 0.
                int fileNameBlockCount=(fileNameLength-1)/4+1;
                int fileNameBlockBytesCount=fileNameBlockCount*4;
                fileNameLengthHeader =longToBytesWith4BytesLimit(fileNameLength);

                byte[] fileDescributionLengthHeader=new byte[0];
                byte[] fileDescriptionBytes=description.getBytes("UTF-8");
                int fileDescriptionLength=fileDescriptionBytes.length;
                int fileDescriptionBlockCount=(fileDescriptionLength-1)/4+1;
                int fileDescriptionBlockBytesCount=fileDescriptionBlockCount*4;
                fileDescributionLengthHeader =longToBytesWith4BytesLimit(fileDescriptionLength);

                byte[] fileSizeHeader=new byte[0];
                long fileSize=file.length();
                // Only the low 32 bits of the file size are kept.
                fileSizeHeader=longToBytesWith4BytesLimit(fileSize);

                // If hashing fails this is an empty array, which still reserves one 4-byte block.
                byte[] fileMD5=getMD5(file);
                int fileMD5Length=fileMD5.length;
                int fileMD5BlockNum=(fileMD5Length-1)/4+1;
                int fileMD5BlockBytesCount=fileMD5BlockNum*4;

                // 12 covers marker/type, total length and name length, and each 4 is a length or
                // size field. Example: name "a.txt" (8 padded), description "hi" (4 padded) and a
                // 16-byte MD5 give 12+8+4+4+4+16 = 48.
                int mFileSize=12+fileNameBlockBytesCount+4+fileDescriptionBlockBytesCount+4+fileMD5BlockBytesCount;
                lengthHeader=longToBytesWith4BytesLimit(mFileSize);

                target=new byte[mFileSize];

                // The new array is zero-filled, so bytes 1–2 and all padding bytes stay zero.
                target[0]=header;
                target[3]=type;

                //前4个BYTE为头和类型
                int infoLength=4;

                System.arraycopy(lengthHeader,0,target,infoLength,lengthHeader.length);
                int dataStart=infoLength+lengthHeader.length;//8

                //复制文件名
                System.arraycopy(fileNameLengthHeader,0,target,dataStart,fileNameLengthHeader.length);
                // Advances by the fixed field width, then by the padded name width, so the next
                // field lands on a 4-byte boundary.
                dataStart+=4;
                System.arraycopy(fileNameBytes,0,target,dataStart,fileNameLength);
                dataStart+=fileNameBlockBytesCount;

                //复制文件描述
                System.arraycopy(fileDescributionLengthHeader,0,target,dataStart,fileDescributionLengthHeader.length);
                dataStart+=4;
                System.arraycopy(fileDescriptionBytes,0,target,dataStart,fileDescriptionLength);
                dataStart+=fileDescriptionBlockBytesCount;

                //复制文件长度
                System.arraycopy(fileSizeHeader,0,target,dataStart,fileSizeHeader.length);
                dataStart+=fileSizeHeader.length;//4
                //复制文件的MD5
                System.arraycopy(fileMD5,0,target,dataStart,fileMD5Length);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return target;
    }

    /**
     * Results are only logged, not returned. Any request whose declared lengths run past the array
     * ends with a warning before any out-of-range copy.
     */
    public static void resolveFileDescriptionRequest(byte[] fileDescriptionRequest){
        try {
            // 12 bytes are needed for marker/type, total length and name length.
            if (fileDescriptionRequest==null || !hasBytes(fileDescriptionRequest,0,12)){
                Log.w(TAG,"malformed file description request");
                return;
            }
            byte header=fileDescriptionRequest[0];
            String headerString=new String(new byte[]{header},"US-ASCII");
            Log.i(TAG,headerString);

            byte type=fileDescriptionRequest[3];
            Log.i(TAG,String.valueOf(type));

            int infoLength=4;
            byte[] lengthBytes=new byte[4];
            System.arraycopy(fileDescriptionRequest,4,lengthBytes,0,4);
            // Read and logged only; later offsets come from the per-field lengths instead.
            int realSize=(int)resolveLength(lengthBytes);
            Log.i(TAG,String.valueOf(realSize));

            byte[] fileNameLengthBytes=new byte[4];
            System.arraycopy(fileDescriptionRequest,infoLength+lengthBytes.length,fileNameLengthBytes,0,4);
            long fileNameLengthValue=resolveLength(fileNameLengthBytes);
            // Long arithmetic keeps a huge declared length from overflowing before the comparison.
            if (!hasBytes(fileDescriptionRequest,infoLength+lengthBytes.length+4,fileNameLengthValue)){
                Log.w(TAG,"malformed file description request");
                return;
            }
            int fileNameLength=(int)fileNameLengthValue;
            byte[] fileNameBytes=new byte[fileNameLength];
            System.arraycopy(fileDescriptionRequest,infoLength+lengthBytes.length+4,fileNameBytes,0,fileNameLength);
            String fileName=new String(fileNameBytes,"UTF-8");
            int fileNameBlockNum=(fileNameLength-1)/4+1;

            // Skips the name's padded block. With a 5-byte name this is 4+4+4+8 = 20.
            int dataStart=infoLength+lengthBytes.length+4+fileNameBlockNum*4;
            Log.i(TAG,fileName);

            if (!hasBytes(fileDescriptionRequest,dataStart,4)){
                Log.w(TAG,"malformed file description request");
                return;
            }
            byte[] fileDescriptionLengthBytes=new byte[4];
            System.arraycopy(fileDescriptionRequest,dataStart,fileDescriptionLengthBytes,0,4);
            long fileDescriptionLengthValue=resolveLength(fileDescriptionLengthBytes);
            if (!hasBytes(fileDescriptionRequest,(long)dataStart+4,fileDescriptionLengthValue)){
                Log.w(TAG,"malformed file description request");
                return;
            }
            int fileDescriptionLength=(int)fileDescriptionLengthValue;
            byte[] fileDescriptionBytes=new byte[fileDescriptionLength];
            // This offset equals dataStart+4, the start of the description bytes.
            System.arraycopy(fileDescriptionRequest,infoLength+lengthBytes.length+4+fileNameBlockNum*4+4,fileDescriptionBytes,0,fileDescriptionLength);
            String fileDescription=new String(fileDescriptionBytes,"UTF-8");
            int fileDescriptionBlockNum=(fileDescriptionLength-1)/4+1;
            Log.i(TAG,fileDescription);

            byte[] fileSizeBytes=new byte[4];
            dataStart+=4+fileDescriptionBlockNum*4;
            // The file-size field and a fixed 16-byte MD5 are checked together.
            if (!hasBytes(fileDescriptionRequest,dataStart,4+16)){
                Log.w(TAG,"malformed file description request");
                return;
            }
            System.arraycopy(fileDescriptionRequest,dataStart,fileSizeBytes,0,4);
            long fileSize=resolveLength(fileSizeBytes);
            Log.i(TAG,String.valueOf(fileSize));

            byte[] fileMD5Bytes=new byte[16];
            dataStart+=4;
            System.arraycopy(fileDescriptionRequest,dataStart,fileMD5Bytes,0,16);
            String fileMD5=bytesToString(fileMD5Bytes);
            Log.i(TAG,fileMD5);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works in long, so offset+count cannot wrap, and it rejects negative values.
     */
    private static boolean hasBytes(byte[] source,long offset,long count){
        return offset>=0 && count>=0 && offset+count<=source.length;
    }

    private static long resolveLength(byte[] source){
        long length=0;
        //其实4byte转换只需要用Int就行，long使用8个byte转换
        for (int i=0;i<source.length;i++){
            // Masking makes each byte unsigned, and byte i is shifted by 8*i (little-endian).
            // Example: {0x2C,0x01,0,0} gives 44+256 = 300.
            length+=((long)(source[i]&0xFF))<<(8*i);
        }
        return length;
    }

    /**
     * Returns an empty array if MD5 is unavailable or reading fails. Digesting 8 KB chunks avoids
     * loading the whole file.
     */
    private static byte[] getMD5(File file){
        byte[] md5Bytes=new byte[0];
        try {
            byte[] buffer=new byte[8192];
            MessageDigest md5= MessageDigest.getInstance("MD5");
            FileInputStream fileInputStream=new FileInputStream(file);
            int len=0;
            while((len=fileInputStream.read(buffer))!=-1){
                md5.update(buffer,0,len);
            }
            fileInputStream.close();
            md5Bytes=md5.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return md5Bytes;
    }

    /**
     * Least significant byte first, which matches resolveLength. Example: 300 becomes
     * {0x2C,0x01,0x00,0x00}, and bits above 32 are dropped.
     */
    private static byte[] longToBytesWith4BytesLimit(long origin){
        byte[] converted=new byte[4];
        converted[0]=(byte)origin;
        converted[1]=(byte)(origin>>8);
        converted[2]=(byte)(origin>>16);
        converted[3]=(byte)(origin>>24);
        return converted;
    }

    /**
     * Treats the bytes as a positive number, so leading zero hex digits are not kept and the
     * result can be shorter than 32 characters.
     */
    private static String bytesToString(byte[] original){
        BigInteger bigInteger=new BigInteger(1,original);
        return bigInteger.toString(16);
    }
}
