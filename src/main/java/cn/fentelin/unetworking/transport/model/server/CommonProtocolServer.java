/*
 * Remote server described by host, port, alias, protocol type and account, built through its
 * Builder either from setters or from a saved KEY=VALUE map. The constructor copies the builder's
 * fields and then creates the protocol for the type, so the protocol exists from construction on.
 * Login chooses between anonymous and user login based on the account. saveToString writes the
 * keys that build(map) reads back. equals compares protocol type, host, port and account.
 */
package cn.fentelin.unetworking.transport.model.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.data.AccountInfo;
import cn.fentelin.unetworking.transport.protocol.IProtocol;

import java.io.IOException;
import java.util.HashMap;

public class CommonProtocolServer extends AbsRemoteServer {


    protected AccountInfo mAccountInfo;
    protected String host;
    protected int port;
    protected String mAlias;

    private static final String SAVE_HOST = "HOST",
            SAVE_PORT = "PORT", SAVE_ALIAS = "ALIAS",
            SAVE_ANONYMOUS = "ANONYMOUS", SAVE_USER = "USER",
            SAVE_PASSWORD = "PASSWORD";
    private static final String TAG = "CommonProtocolServer";

    /**
     * Reached only through Builder.build, after checkArgument has passed.
     */
    protected CommonProtocolServer(Builder builder) {
        appContext = builder.appContext;
        host = builder.host;
        mAlias = builder.mAlias;
        mAccountInfo = builder.mAccountInfo;
        mType = builder.mType;
        port = builder.port;
        // Runs last, after every field is set, because the protocol receives this server.
        mProtocol = IProtocol.create(appContext, mType, this);


    }

    @Override
    public boolean verifyAccount() throws IOException {
        // True only when login returns 1; login turns an IOException into 0.
        return login() == 1;
    }

    private static final String HTTP_PREFIX = "http://";
    private static final String HTTPS_PREFIX = "https://";

    @Override
    public String getDisplayAddress() {
        StringBuilder sb = new StringBuilder();
        int hostLastSlashPos = getHostPathSlashIndex();
        // Skipping past "://" keeps the scheme's colon from being read as a port. With no scheme,
        // indexOf gives -1, so the whole host is checked, and a host that already has a port is
        // returned as is.
        if (host.substring(host.indexOf("://") + 1).contains(":")) {
            return host;
        }

        if (hostLastSlashPos < 0) {
            sb.append(host).append(":").append(port);
        } else {
            String first = host.substring(0, hostLastSlashPos);
            String last = host.substring(hostLastSlashPos);
            sb.append(first).append(":").append(port).append(last);
        }

        return sb.toString();
    }

    /**
     * Index of the first slash after any http or https prefix, which is where the path starts.
     * Other hosts use the first slash anywhere, and a host with no slash gives -1.
     */
    private int getHostPathSlashIndex() {
        if (host.startsWith(HTTP_PREFIX)) {
            return host.indexOf("/", HTTP_PREFIX.length());
        } else if (host.startsWith(HTTPS_PREFIX)) {
            return host.indexOf("/", HTTPS_PREFIX.length());
        } else {
            return host.indexOf("/");
        }
    }


    @Override
    public String getDisplayUser() {
        // A null user name is shown as an empty string.
        String user = mAccountInfo.isAnonymous() ? "Anonymous" : mAccountInfo.getUser();
        return user == null ? "" : user;
    }

    @Override
    public AccountInfo getAccountInfos() {
        return mAccountInfo;
    }

    /**
     * Produces type:user@host:port, with "[Anonymous]" in place of the user for anonymous
     * accounts.
     */
    @Override
    public String getServerIdentifier() {

        return new StringBuilder()


                .append(IProtocol.getTypeStringByType(mType))


                .append(":")


                .append(getAccountInfo().isAnonymous() ? "[Anonymous]"
                        : getAccountInfo().getUser())


                .append("@")


                .append(host)


                .append(":")


                .append(port).toString();


    }

    /**
     * Writes seven lines, each ending with the separator. Java string concatenation writes a null
     * alias, user or password as the text "null".
     */
    @Override
    public String saveToString() {

        String type = SAVE_TYPE + "=" + IProtocol.getTypeStringByType(mType);
        String host = SAVE_HOST + "=" + this.host;
        String port = SAVE_PORT + "=" + this.port;
        String alias = SAVE_ALIAS + "=" + this.getAlias();

        final String betweenLines = SEPARATOR;
        String anonymous = SAVE_ANONYMOUS + "=" + this.getAccountInfo().isAnonymous();
        String user = SAVE_USER + "=" + this.getAccountInfo().getUser();
        String ps = SAVE_PASSWORD + "=" + this.getAccountInfo().getPassword();


        return new StringBuilder().append(type).append(betweenLines).
                append(host).append(betweenLines).append(port).append(betweenLines).
                append(alias).append(betweenLines).append(anonymous).append(betweenLines).
                append(user).append(betweenLines).append(ps).append(betweenLines).toString();


    }

    public String getHost() {
        return host;
    }


    public int getPort() {
        return port;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String mAlias) {
        this.mAlias = mAlias;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }


    public void changeAccount(AccountInfo newAccoutInfo) {
        mAccountInfo = newAccoutInfo;
    }


    /**
     * Anonymous accounts use loginAnonymous; an IOException in either path becomes 0.
     */
    @Override
    public int login() throws IOException {
        try {
            if (mAccountInfo.isAnonymous()) {
                return mProtocol.loginAnonymous();
            } else {
                return mProtocol.login();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public int loginAnonymous() throws IOException {
        try {
            return mProtocol.loginAnonymous();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * An IOException becomes 0.
     */
    public int logout() throws IOException {
        try {
            return mProtocol.logout();

        } catch (IOException e) {
            return 0;
        }
    }


    /**
     * Only the protocol receives the new account; mAccountInfo is not changed here. An IOException
     * becomes 0.
     */
    public int switchAccount(final AccountInfo newAccoutInfo) throws IOException {
        try {
            return mProtocol.switchAccount(newAccoutInfo);

        } catch (IOException e) {
            return 0;
        }
    }


    /**
     * Equal only with the same protocol type, a non-empty equal host, the same port, and an
     * account equal by AccountInfo.equals.
     */
    @Override
    public boolean equals(Object o) {
        Log.e(TAG, "equals: ");
        if (o == null)
            return false;
        if (o == this) {
            return true;
        }
        if (!(o instanceof CommonProtocolServer)) {
            return false;
        } else {
            CommonProtocolServer otherServer = (CommonProtocolServer) o;
            if (otherServer.getProtocol().getType() != this.getProtocol().getType()) {
                return false;
            } else {
                if (TextUtils.isEmpty(otherServer.getHost()) || !otherServer.getHost().equals(this.host)) {

                    return false;
                }
                if (otherServer.getPort() != this.port) {
                    return false;
                } else {
                    AccountInfo otherAccountInfo = otherServer.getAccountInfo();
                    if (otherAccountInfo == null) {
                        return false;
                    }
                    return otherAccountInfo.equals(this.mAccountInfo);

                }
            }
        }

    }

    /**
     * Collects the server's fields; the account is assembled only in build from the anonymous
     * flag, user and password.
     */
    public static class Builder {
        protected String host;
        protected String mAlias;
        protected int mType;
        protected AccountInfo mAccountInfo;
        protected int port;
        protected boolean mIsAnonymous = false;
        protected String mUser, mPassword;


        public Builder(Context context) {
            this.appContext = context;
        }

        public CommonProtocolServer.Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public CommonProtocolServer.Builder setAlias(String mAlias) {
            this.mAlias = mAlias;
            return this;
        }

        public CommonProtocolServer.Builder setType(int type) {
            this.mType = type;
            return this;
        }

        public CommonProtocolServer.Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public CommonProtocolServer.Builder setUser(String user) {
            this.mUser = user;
            return this;
        }

        public CommonProtocolServer.Builder setPassword(String password) {
            this.mPassword = password;
            return this;
        }

        public CommonProtocolServer.Builder setAnonymous(boolean isAnonymous) {
            this.mIsAnonymous = isAnonymous;
            return this;
        }



        protected Context appContext;

        public CommonProtocolServer build() {
            // The account is built before checkArgument because the check validates it. A failed
            // check returns null.
            mAccountInfo = new AccountInfo(mIsAnonymous, mUser, mPassword);
            if (checkArgument()) {
                return new CommonProtocolServer(this);
            } else {
                return null;
            }
        }

        /**
         * A missing or non-numeric PORT makes Integer.valueOf throw NumberFormatException.
         * ANONYMOUS is true only for the text "true", ignoring case, so a missing key means false.
         */
        public CommonProtocolServer build(HashMap<String, String> map) {
            setType(IProtocol.getTypeByTypeString(map.get(SAVE_TYPE)));
            setHost(map.get(SAVE_HOST));
            setPort(Integer.valueOf(map.get(SAVE_PORT)));
            setAlias(map.get(SAVE_ALIAS));
            setAnonymous(Boolean.valueOf(map.get(SAVE_ANONYMOUS)));
            setUser(map.get(SAVE_USER));
            setPassword(map.get(SAVE_PASSWORD));
            return build();
        }


        /**
         * Host and alias must be non-null, and the type must pass checkTypeInvalid.
         */
        protected boolean checkArgument() {
            if (this.host == null || this.mAlias == null ||
                    !IProtocol.checkTypeInvalid(this.mType)) {
                return false;
            }

            // type 1500 needs no valid account
            if (this.mType != 1500) {
                // Other types need a non-null account whose isValid returns true.
                return !(mAccountInfo == null || !mAccountInfo.isValid());
            } else {
                return true;
            }
        }
    }


}
