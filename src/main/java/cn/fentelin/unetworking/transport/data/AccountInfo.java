/*
 * Holds a login identity made of an anonymous flag, a user name and a password. The getters turn a
 * null name or password into an empty string. An account counts as valid when it is anonymous, or
 * when both its name and password are non-empty. Two anonymous accounts always compare equal.
 * Otherwise accounts compare by user name only, and passwords are ignored.
 */
package cn.fentelin.unetworking.transport.data;

import android.text.TextUtils;
import android.util.Log;

/**
 * 用户账号信息类
 */
public class AccountInfo {
    private final static String TAG = "AccountInfo";
    boolean isAnonymous;               //匿名标志
    String userName = "user";          //用户名
    String password = "pwd";           //登录密码

    /**
     * Copies field by field, so a null account throws NullPointerException.
     */
    public AccountInfo(AccountInfo account) {
        this.isAnonymous = account.isAnonymous();
        this.userName = account.userName;
        this.password = account.password;
    }

    public AccountInfo(boolean isAnonymous, String userName, String password) {
        this.isAnonymous = isAnonymous;
        this.userName = userName;
        this.password = password;
    }

    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike. For example, user "a" with a null password
        // is invalid unless the anonymous flag is set.
        return this.isAnonymous || (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password));
    }

    public boolean isAnonymous() {
        return isAnonymous;
    }

    public String getUser() {
        return userName != null ? this.userName : "";
    }

    public String getPassword() {
        return password != null ? this.password : "";
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object obj) {
        Log.e(TAG, "equals: " );
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AccountInfo)) {
            return false;
        }
        AccountInfo other = (AccountInfo) obj;
        if (other.isAnonymous && this.isAnonymous) {
            return true;
        }
        if (other.isAnonymous || this.isAnonymous) {
            return false;
        }
        // Two accounts with the same user name but different passwords compare equal here.
        return other.getUser() != null && other.getUser().equals(this.userName);
    }
}
