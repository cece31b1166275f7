/*
 * Prepares a chunked upload of a local file to a Box folder. On first use, upload opens an upload
 * session, which fixes the part size and part count, and then lays out the parts keyed by byte
 * offset. With a session id already held, it instead lays the parts out again and marks those
 * listed by getSlicePart as stored. It then walks the parts and hands each unsent one to
 * uploadPart while neither the pause flag nor the error flag is set.
 */
package cn.fentelin.unetworking.transport.util.uploadutil;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxUploadUtil {

    private static final String TAG = "AwsUploadUtil";
    /**
     * Session expiry in epoch milliseconds, parsed as UTC from the session response.
     */
    private long sessionExpireTime;
    private long part_size;
    private int total_parts;
    private long fileLength;
    private String sessionId;
    /**
     * Keyed by byte offset, not part number; it is a HashMap, so parts are visited in no fixed
     * order.
     */
    private Map<Long,SlicePart> partStructMap;
    private String folderId;
    private File sourceFile;
    private OkHttpClient okHttpClient;
    private boolean pause;
    private boolean exception;
    private String localPath;
    private long transmitted;
    private String accessToken;
    private long lastTransmitted;

    /**
     * Reads the file length once here; the HTTP client and the part map are built per instance.
     */
    public BoxUploadUtil(String folderId, String localPath, String accessToken) {
          this.folderId=folderId;
          this.localPath=localPath;
          this.accessToken=accessToken;
          this.sourceFile=new File(localPath);
          this.fileLength=sourceFile.length();

          okHttpClient=new OkHttpClient.Builder().build();
          partStructMap=new HashMap<>();

    }

    public void upload(){
          // The first call on an instance always takes this branch, since only getSessionId sets
          // sessionId; initSlicePart needs the part_size and total_parts that it stores.
          if (TextUtils.isEmpty(sessionId)){
              getSessionId();
              initSlicePart();
          }else {
              updateSlicePart();
          }
        Iterator<Map.Entry<Long, SlicePart>> iterator = partStructMap.entrySet().iterator();
         List<SlicePart> uploadPartEtags=new ArrayList<>();
        while (iterator.hasNext()&&!pause&&!exception){
            Map.Entry<Long, SlicePart> itemEntry= iterator.next();
            SlicePart uploadItem=itemEntry.getValue();
            if (!uploadItem.isAlreadyUpload&&!pause&&!exception){
                uploadItem.part_id=uploadPart(uploadItem);
                uploadPartEtags.add(uploadItem);
            }
        }
    }

    private void completeUpload() {
    }

    class SlicePart {
         boolean isAlreadyUpload;
         long offset;
         long size;
         String part_id;
    }
    private String uploadPart(SlicePart uploadItem) {
        Request.Builder builder=new Request.Builder();
        try {
            MessageDigest messageDigest=MessageDigest.getInstance("SHA1");

        } catch (NoSuchAlgorithmException e) {
        }
        builder.addHeader("Authorization","Bearer "+accessToken);
        // Inclusive byte range: a part at offset 8,388,608 with size 8,388,608 in a
        // 20,000,000-byte file gives bytes 8388608-16777215/20000000.
        builder.addHeader("content-range","bytes "+uploadItem.offset+"-"+(uploadItem.offset+uploadItem.size-1)+"/"+fileLength);
        builder.addHeader("content-type","application/octet-stream");

        return null;
    }

    private void updateSlicePart() {
        getSessionMessage(sessionId);
        // Rebuilding the layout first lets the loop below find listed parts by offset; entries are
        // replaced, not added, because the keys repeat.
        initSlicePart();
        List<SlicePart> slicePartList=getSlicePart(sessionId);
        for (int i=0;slicePartList!=null&&i<slicePartList.size();i++){
            SlicePart part=slicePartList.get(i);
            if (partStructMap.containsKey(part.offset)){
                SlicePart slicePart =partStructMap.get(part.offset);
                slicePart.isAlreadyUpload=true;
                slicePart.part_id=part.part_id;
                // Adds the local part's size to transmitted, not the size from the listed entry.
                transmitted+=slicePart.size;
            }
        }
    }

    private List<SlicePart> getSlicePart(String sessionId) {
        return null;
    }

    private void getSessionMessage(String sessionId) {
    }

    /**
     * Example: 20,000,000 bytes with part_size 8,388,608 and total_parts 3 give offsets 0,
     * 8,388,608 and 16,777,216, the last sized 3,222,784. With total_parts 0, as when no session
     * was created, the map stays empty.
     */
    private void initSlicePart() {
         for (int i=0;i<total_parts;i++){
              SlicePart itemPart=new SlicePart();
              itemPart.offset=i*part_size;
             if(fileLength-itemPart.offset<part_size){
                 itemPart.size=fileLength-itemPart.offset;
             }else {
                 itemPart.size=part_size;
             }

             partStructMap.put(itemPart.offset,itemPart);
         }

    }

    /**
     * Posts the folder id, file size and file name as JSON to the Box upload-session endpoint,
     * then reads back id, part_size, total_parts and session_expires_at.
     */
    private void getSessionId() {
        JSONObject postJSON=new JSONObject();
        try {
            postJSON.putOpt("folder_id",folderId);
            postJSON.putOpt("file_size",sourceFile.length());
            postJSON.putOpt("file_name",sourceFile.getName());

            Request.Builder builder=new Request.Builder();
            builder.addHeader("Authorization","Bearer "+accessToken);
            builder.addHeader("Content-Type","application/json");
            RequestBody postBody=RequestBody.create(MediaType.parse("application/json"),postJSON.toString());
            Request request=builder.url("https://upload.box.com/api/2.0/files/upload_sessions").post(postBody).build();
            Response response=okHttpClient.newCall(request).execute();
            String resBody=response.body().string();
            JSONObject responseJSON=new JSONObject(resBody);
            // A response without an id raises the error flag, which stops the part loop before any
            // part is sent.
            if (!responseJSON.isNull("id")){
                sessionId=responseJSON.getString("id");
                part_size=responseJSON.getLong("part_size");
                total_parts=responseJSON.getInt("total_parts");
                SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    sessionExpireTime=simpleDateFormat.parse(responseJSON.getString("session_expires_at")).getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }else {
                exception=true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            exception=true;
        } catch (JSONException e) {
            e.printStackTrace();
            exception=true;
        }

    }
}
