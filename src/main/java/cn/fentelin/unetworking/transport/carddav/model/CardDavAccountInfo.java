/*
 * Holds one CardDAV account: its server, login fields, alias, chosen address book and last update
 * time. CardDavXmlUtils.getAddressBook fills in the two address-book fields from a PROPFIND
 * answer; the other fields are set by callers through the setters.
 */
package cn.fentelin.unetworking.transport.carddav.model;

/**
 * A CardDAV account: server, login and the address book the contacts sync with.
 */
public class CardDavAccountInfo {
    // 服务器地址，如 https://host:port
    private String host;
    private String account;
    private String pwd;
    private String alias;
    // 通讯录名称与路径（相对 host，以 / 结尾）
    private String addressBook;
    /**
     * getAddressBook stores the chosen address book's href here, adding a trailing slash when it
     * is missing.
     */
    private String addressBookUrl;
    private long lastUpdate;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAddressBook() {
        return addressBook;
    }

    public void setAddressBook(String addressBook) {
        this.addressBook = addressBook;
    }

    public String getAddressBookUrl() {
        return addressBookUrl;
    }

    public void setAddressBookUrl(String addressBookUrl) {
        this.addressBookUrl = addressBookUrl;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
