/*
 * Drives a chunked upload of one local file through an upload session. upload() either opens a new
 * session with getSessionId, which stores the session id, part size, part count and expiry, and
 * then lays out the part table with initSlicePart, or, when sessionId is already set, rebuilds the
 * table with updateSlicePart and marks parts the session already holds. It then walks
 * partStructMap and hands each unmarked part to uploadPart until pause or exception is set.
 * part_size and total_parts come from the session response, so initSlicePart only produces parts
 * after getSessionId has filled them in.
 */
package cn.fentelin.unetworking.transport.util;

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
	private static final String	TAG = "AwsUploadUtil";
	private long		fileLength, part_size;
	private int			total_parts;
	private File		sourceFile;
	private String		folderId, localPath, sessionId, accessToken;
	/**
	 * transmitted counts bytes the session already holds; updateSlicePart adds each matched part's
	 * size to it.
	 */
	private long		transmitted, lastTransmitted;
	private boolean		pause, exception;
	private long		sessionExpireTime;//uploadSession会话超时时间
	/**
	 * Part table keyed by each part's starting byte offset, so rebuilding it overwrites entries
	 * rather than adding duplicates.
	 */
	private Map<Long, SlicePart>	partStructMap;
	private OkHttpClient	okHttpClient;

	public BoxUploadUtil(String folderId, String localPath, String accessToken) {
		this.folderId = folderId;
		this.localPath = localPath;
		this.accessToken = accessToken;
		sourceFile = new File(localPath);
		fileLength = sourceFile.length();
		okHttpClient = new OkHttpClient.Builder().build();
		partStructMap = new HashMap<>();
	}

	/**
	 * 上传
	 * 	1.初始化上传文件
	 * 	2.上传每块内容
	 */
	public void upload() {
		// A null or empty sessionId means no session exists yet, so one is opened and the table
		// built; otherwise the existing session's parts are reconciled with the table.
		if(TextUtils.isEmpty(sessionId)) {
			getSessionId();
			initSlicePart();
		} else {
			updateSlicePart();
		}

		// HashMap iteration has no offset order, so parts are visited in an unspecified order; the
		// flags are checked again per part so a flag set after an entry is fetched still stops the
		// send.
		Iterator<Map.Entry<Long, SlicePart>> entries = partStructMap.entrySet().iterator();
		List<SlicePart> list = new ArrayList<>();
		while (entries.hasNext() && !pause && !exception) {
			SlicePart part = entries.next().getValue();
			if(!part.isAlreadyUpload && !pause && !exception){
				String partId = uploadPart(part);
				part.part_id = partId;
				list.add(part);
			}
		}
	}

	private void initSlicePart() {
		for(int i = 0; i < total_parts; i++){
			SlicePart sp = new SlicePart();
			// Example: fileLength 10, part_size 4, total_parts 3 gives offsets 0, 4 and 8 with
			// sizes 4, 4 and 2; only the last part can be shorter. If the session request failed,
			// total_parts stays 0 and no parts are made.
			sp.offset = i * part_size;
			if((fileLength - sp.offset) < part_size) {
				sp.size = (fileLength - sp.offset);
			} else {
				sp.size = part_size;
			}
			partStructMap.put(sp.offset, sp);
		}
	}

	/**
	 * 上传文件
	 */
	private String uploadPart(SlicePart slicePart) {
		MessageDigest sha1 = null;
		try {
			sha1 = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {

		}
		Request.Builder builder = new Request.Builder();
		builder.addHeader("Authorization", "Bearer " + accessToken);
		// The range end is inclusive: offset 4, size 4 and fileLength 10 give "bytes 4-7/10".
		builder.addHeader("content-range", "bytes " + slicePart.offset + "-" + (slicePart.offset + slicePart.size - 1) + "/" + fileLength);
		builder.addHeader("content-type", "application/octet-stream");

		return null;
	}

	private void completeUpload() {

	}

	private void updateSlicePart() {
		getSessionMessage(sessionId);
		// Rebuilding first resets every entry to not uploaded; listed parts whose offset matches a
		// table key are then marked, given their part_id and counted into transmitted, and others
		// are ignored. A null list leaves all parts pending.
		initSlicePart();
		List<SlicePart> parts = getSlicePart(sessionId);
		for(int j = 0; parts != null && j < parts.size(); j++){
			SlicePart part = parts.get(j);
			if(partStructMap.containsKey(part.offset)) {
				SlicePart slicePart = partStructMap.get(part.offset);
				slicePart.isAlreadyUpload = true;
				slicePart.part_id = part.part_id;
				transmitted += slicePart.size;
			}
		}
	}

	private void getSessionId() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.putOpt("folder_id", folderId);
			jsonObject.putOpt("file_size", sourceFile.length());
			jsonObject.putOpt("file_name", sourceFile.getName());

			Request.Builder builder = new Request.Builder();
			builder.addHeader("Authorization", "Bearer " + accessToken);
			builder.addHeader("Content-Type", "application/json");
			RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
			Request request = builder.url("https://upload.box.com/api/2.0/files/upload_sessions").post(body).build();
			Response response = okHttpClient.newCall(request).execute();
			String result = response.body().string();
			jsonObject = new JSONObject(result);
			// A missing or null id marks the upload failed; getLong and getInt throw JSONException
			// when part_size or total_parts are absent, which the handler below also treats as
			// failure.
			if(!jsonObject.isNull("id")) {
				sessionId = jsonObject.getString("id");
				part_size = jsonObject.getLong("part_size");
				total_parts = jsonObject.getInt("total_parts");
				SimpleDateFormat dropBoxformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				dropBoxformat.setTimeZone(TimeZone.getTimeZone("UTC"));
				try {
					// A ParseException is only logged, leaving sessionExpireTime at its prior
					// value, 0 if never set.
					sessionExpireTime = dropBoxformat.parse(jsonObject.getString("session_expires_at")).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				exception = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			exception = true;
		} catch (JSONException e) {
			e.printStackTrace();
			exception = true;
		}
	}

	private void getSessionMessage(String session) {
	}

	private List<SlicePart> getSlicePart(String session) {
		return null;
	}

	/**
	 * One slice of the file: its byte offset and size, whether the session already holds it, and
	 * the id recorded for it.
	 */
	class SlicePart {
		long		offset;
		long		size;
		boolean		isAlreadyUpload;
		String		part_id;
	}
}
