/*
 * Holds the credentials for one remote drive account: access token, refresh token, drive id, user
 * display name and refresh time. Instances come only from the nested Builder, which rejects a
 * missing token or drive id and a type that IProtocol does not accept. saveToString writes the
 * fields as key=value lines, and Builder.build(HashMap) reads the same keys back. The constructor
 * also creates the protocol object for this server. Equality depends only on the access token.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.text.TextUtils;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.io.IOException;
import java.util.HashMap;

public class DriveServer extends AbsRemoteServer {

	/**
	 * These keys are shared by saveToString and Builder.build(HashMap), so renaming one breaks the
	 * restoring of strings that were saved earlier.
	 */
	protected static final String SAVE_ACCESS_TOKEN = "ACCESS_TOKEN";
	protected static final String SAVE_REFRESH_TOKEN = "REFRESH_TOKEN";
	protected static final String SAVE_DRIVE_ID = "DRIVE_ID";
	protected static final String SAVE_USER = "USER";
	protected static final String SAVE_REFRESH_TIME = "REFRESH_TIME";
	protected String accessToken;
	protected String refreshToken;
	protected String driveId;
	protected String userDisplayName;
	protected long refreshTime;
	
	protected DriveServer(Builder builder){
		this.appContext = builder.appContext;
		mType = builder.mType;
		this.accessToken = builder.accessToken;
		this.refreshToken = builder.refreshToken;
		this.driveId = builder.driveId;
		this.userDisplayName = builder.userDisplayName;
		this.refreshTime = builder.refreshTime;
		// Runs after every field is assigned because the server passes itself in, so the protocol
		// receives an instance whose fields are already set.
		mProtocol = IProtocol.create(appContext,mType, this);
	}

	@Override
	public boolean verifyAccount() throws IOException {
		// Only a login result of 1 counts as verified; any other code means failure, and an
		// IOException is passed on to the caller.
		return login() == 1;
	}

	@Override
	public String getServerIdentifier() {
		return this.getDisplayAddress();
	}

	@Override
	public String saveToString() {
		// Fields are written in a fixed order, one per line, with a trailing newline. A
		// refreshTime of 1500 becomes "REFRESH_TIME=1500", and a null field is printed as the text
		// "null" by String.format.
		String s = "";
		s+= String.format("%s=%s", "TYPE",IProtocol.getTypeStringByType(mType));
		s+= String.format("\n%s=%s", SAVE_ACCESS_TOKEN,accessToken);
		s+= String.format("\n%s=%s", SAVE_REFRESH_TOKEN,refreshToken);
		s+= String.format("\n%s=%s", SAVE_DRIVE_ID,driveId);
		s+= String.format("\n%s=%s", SAVE_USER,userDisplayName);
		s+= String.format("\n%s=%s", SAVE_REFRESH_TIME,refreshTime);
		s+="\n";
		return s;
	}

	@Override
	public String getDisplayAddress() {
		// A type string "X" with driveId "abc" gives "X:abc". getServerIdentifier returns this
		// same value.
		return String.format("%s:%s", IProtocol.getTypeStringByType(mType),driveId);
	}

	@Override
	public String getDisplayUser() {
		return userDisplayName;
	}

	@Override
	public AccountInfo getAccountInfos() {
		return null;
	}
	
	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getDriveId() {
		return driveId;
	}
	
	public long getRefreshTime() {
		return refreshTime;
	}
	
	public void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}
	
	public String getUserDisplayName() {
		return userDisplayName;
	}

	/**
	 * Two servers are equal only when the other's access token is non-empty and matches this
	 * one's; the drive id, user and type are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o==null) {
			return false;
		}
		if (o==this) {
			return true;
		}
		
		if(!(o instanceof DriveServer))
			return false;
		DriveServer server = (DriveServer) o;
		if (TextUtils.isEmpty(server.getAccessToken())) {
			return false;
		}
		if (!server.getAccessToken().equals(accessToken)) {
			return false;
		}
		return true;
	}

	/**
	 * Collects the fields through chained setters. build reports invalid input by returning null,
	 * not by throwing.
	 */
	public static class Builder{
		protected int mType;
		protected String accessToken;
		protected String refreshToken;
		protected String driveId;
		protected String userDisplayName;
		protected long refreshTime;
		protected android.content.Context appContext;
		
		public Builder(android.content.Context appContext){
			this.appContext = appContext;
		}
		
		public Builder setType(int type){
			mType = type;
			return this;
		}
		
		public Builder setAccessToken(String accessToken){
			this.accessToken = accessToken;
			return this;
		}
		
		public Builder setRefreshToken(String refreshToken){
			this.refreshToken = refreshToken;
			return this;
		}
		
		public Builder setDriveId(String driveId){
			this.driveId = driveId;
			return this;
		}
		
		public Builder setUserDisPlayName(String userDisPlayName){
			this.userDisplayName = userDisPlayName;
			return this;
		}
		
		public Builder setRefreshTime(long refreshTime){
			this.refreshTime = refreshTime;
			return this;
		}
		
		/**
		 * The access token, refresh token and drive id must all be non-empty, and checkTypeInvalid
		 * must return true. The display name and refresh time are not checked.
		 */
		protected boolean checkArgument(){
			if (TextUtils.isEmpty(accessToken)) {
				return false;
			}
			if (TextUtils.isEmpty(refreshToken)) {
				return false;
			}
			if (TextUtils.isEmpty(driveId)) {
				return false;
			}
			if (!IProtocol.checkTypeInvalid(mType)) {
				return false;
			}
			return true;
		}
		
		/**
		 * Returns null when checkArgument fails, so callers must check the result before using it.
		 */
		public DriveServer build(){
			if (checkArgument()) {
				return new DriveServer(this);
			}else {
				return null;
			}
		}
		
		/**
		 * Expects the keys written by saveToString. A missing required key yields null, which
		 * fails checkArgument and makes this return null.
		 */
		public DriveServer build(HashMap<String, String> args){
			setType(IProtocol.getTypeByTypeString(args.get("TYPE")));
			setAccessToken(args.get(SAVE_ACCESS_TOKEN));
			setRefreshToken(args.get(SAVE_REFRESH_TOKEN));
			setDriveId(args.get(SAVE_DRIVE_ID));
			setUserDisPlayName(args.get(SAVE_USER));
			return build();
		}
	}
}
