/*
 * Exchanges contacts with a CardDAV server for one account over a lazily built, shared OkHttp
 * client. It lists cards with a sync-collection REPORT, fetches single vCards with GET, removes
 * them with DELETE, uploads local contacts as vCard 3.0 with PUT, and creates or lists address
 * books with MKCOL and PROPFIND. Every card URL is the account's host plus its address-book path,
 * which createAddressBook sets on success, so that path must be in place before card calls are
 * useful. compare pairs local contacts with server entries by href and eTag and sorts them into
 * update, add or delete work, while updateServer pushes key differences between a local map and a
 * server map. Failures are printed and surface as null, false or an unchanged account rather than
 * as exceptions.
 */
package cn.fentelin.unetworking.transport.carddav.utils;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import cn.fentelin.unetworking.transport.carddav.model.AddressInfo;
import cn.fentelin.unetworking.transport.carddav.model.CardDavAccountInfo;
import cn.fentelin.unetworking.transport.carddav.model.ContactTaskInfo;
import cn.fentelin.unetworking.transport.carddav.model.EmailInfo;
import cn.fentelin.unetworking.transport.carddav.model.LocalContactInfo;
import cn.fentelin.unetworking.transport.carddav.model.NicknameInfo;
import cn.fentelin.unetworking.transport.carddav.model.OrganizationInfo;
import cn.fentelin.unetworking.transport.carddav.model.PhoneInfo;
import cn.fentelin.unetworking.transport.carddav.model.VCardInfo;
import cn.fentelin.unetworking.transport.carddav.model.WebsiteInfo;
import cn.fentelin.unetworking.transport.model.file.AbsFile;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.sourceforge.cardme.engine.VCardEngine;
import net.sourceforge.cardme.io.VCardWriter;
import net.sourceforge.cardme.vcard.VCard;
import net.sourceforge.cardme.vcard.VCardImpl;
import net.sourceforge.cardme.vcard.arch.VCardVersion;
import net.sourceforge.cardme.vcard.exceptions.VCardBuildException;
import net.sourceforge.cardme.vcard.exceptions.VCardParseException;
import net.sourceforge.cardme.vcard.types.AdrType;
import net.sourceforge.cardme.vcard.types.EmailType;
import net.sourceforge.cardme.vcard.types.FNType;
import net.sourceforge.cardme.vcard.types.NType;
import net.sourceforge.cardme.vcard.types.NameType;
import net.sourceforge.cardme.vcard.types.NicknameType;
import net.sourceforge.cardme.vcard.types.NoteType;
import net.sourceforge.cardme.vcard.types.OrgType;
import net.sourceforge.cardme.vcard.types.TelType;
import net.sourceforge.cardme.vcard.types.TitleType;
import net.sourceforge.cardme.vcard.types.UidType;
import net.sourceforge.cardme.vcard.types.UrlType;
import net.sourceforge.cardme.vcard.types.VersionType;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CardDavService implements ContactBackupService {
    private final static String TAG = "CardDavService";


    /**
     * Parses the vCard text that getVCard downloads; one engine is created per service and reused.
     */
    private VCardEngine vCardEngine;

    /**
     * Content type for every XML body this class sends: the REPORT listings, the MKCOL body and
     * the PROPFIND body.
     */
    public static MediaType MIME_XML = MediaType.parse("application/xml; charset=utf-8");

    /**
     * Null until getClient first runs; after that the same client, with its authentication cache,
     * serves every request of this service.
     */
    private OkHttpClient httpClient;

    /**
     * Supplies host, credentials and address-book path to every request; createAddressBook writes
     * the new address-book name and path back into it.
     */
    private CardDavAccountInfo accountInfo;

    /**
     * Only the vCard engine is made here; no network work happens until the first request builds
     * the client.
     */
    public CardDavService(CardDavAccountInfo accountInfo) {
        this.accountInfo = accountInfo;
        vCardEngine = new VCardEngine();
    }

    /**
     * Builds the client on first use and returns the same instance on every later call.
     */
    private OkHttpClient getClient() {
        if (httpClient == null) {
            initOkhttp();
        }
        return httpClient;
    }

    private void initOkhttp() {
        // HTTP Basic credentials from the account name and password answer the server's
        // authentication challenges.
        BasicAuthenticator authenticator = new BasicAuthenticator(new Credentials(accountInfo.getAccount(), accountInfo.getPwd()));

        // The decorator and the interceptor share this map: the decorator stores an authenticator
        // after answering a challenge, and the interceptor reads it to add credentials to later
        // requests up front.
        final ConcurrentHashMap<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(false)
                .addNetworkInterceptor(new UserAgentInterceptor());
        // Any exception here, including one caused by a null factory from createSSLSocketFactory,
        // is only printed, and the client is then built without these two settings.
        try {
            builder.sslSocketFactory(createSSLSocketFactory());
            builder.hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }
        httpClient = builder.build();
    }

    private SSLSocketFactory createSSLSocketFactory() {

        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the JSSE context fall back to the default
            // ones of the installed providers, with a fresh SecureRandom as the entropy source.
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssfFactory;
    }

    @Override
    public List<VCardInfo> getVCardInfos() {
        Request.Builder requestBuilder = new Request.Builder();
        List<VCardInfo> infos = null;
        try {
            String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl();
            requestBuilder.url(requestUrl);
            // An empty sync-token asks for a full listing instead of changes since an earlier
            // token, sync-level 1 limits it to direct members, and only getetag is requested, so
            // no card bodies come back.
            String txt = "<?xml version='1.0' encoding='UTF-8' ?>\n" +
                    "<sync-collection xmlns=\"DAV:\">\n" +
                    "<sync-token />\n" +
                    "<sync-level>1</sync-level>\n" +
                    "<prop><getetag />\n" +
                    "</prop></sync-collection>";
            RequestBody body = RequestBody.create(MIME_XML, txt);
            Request request = requestBuilder
                    .method("REPORT", body)
                    .header("Depth", "0")
                    .build();

            Call call = getClient().newCall(request);
            Response response = call.execute();

            InputStream inputStream = response.body().byteStream();
            return CardDavXmlUtils.getVCards(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    @Override
    public Map<String, VCard> getVCards() {
        return new HashMap<>();
    }

    @Override
    public Map<String, VCardInfo> getVCardInfo() {
        Request.Builder requestBuilder = new Request.Builder();
        Map<String, VCardInfo> infos = null;
        try {
            String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl();
            requestBuilder.url(requestUrl);
            String txt = "<?xml version='1.0' encoding='UTF-8' ?>\n" +
                    "<sync-collection xmlns=\"DAV:\">\n" +
                    "<sync-token />\n" +
                    "<sync-level>1</sync-level>\n" +
                    "<prop><getetag />\n" +
                    "</prop></sync-collection>";
            RequestBody body = RequestBody.create(MIME_XML, txt);
            Request request = requestBuilder
                    .method("REPORT", body)
                    .header("Depth", "0")
                    .build();

            Call call = getClient().newCall(request);
            Response response = call.execute();

            InputStream inputStream = response.body().byteStream();
            return CardDavXmlUtils.getVCardsMap(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infos;
    }

    @Override
    public VCard getVCard(VCardInfo vCardInfo) {
        String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl() + vCardInfo.getHref();
        Request request = new Request.Builder()
                .url(requestUrl)
                .build();
        VCard vCard = null;
        try {
            Response response = getClient().newCall(request).execute();
            // The body bytes are decoded with the platform default charset before parsing.
            String res = new String(response.body().bytes());
            try {
                vCard = vCardEngine.parse(res);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (VCardParseException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vCard;
    }

    @Override
    public boolean equals(VCardInfo vCardInfo, LocalContactInfo localContactInfo) {
        if(vCardInfo.geteTag() == null) {
            return false;
        }
        return vCardInfo.geteTag().equals(localContactInfo.getSync2());
    }

    @Override
    public boolean update(Map<String, LocalContactInfo> localMap ,Map<String, VCard> contacts,long backup_time,int action) {
        return true;
    }

    @Override
    public boolean updateServer(Map<String, LocalContactInfo> localMap, Map<String, VCardInfo> contactMap, ContactBackupHelper.ContactBackupCallBack callBack, int mode) {

        if(mode == 1) {
            Set<String> deletes = contactMap.keySet();
            for(String key : deletes) {
                if(localMap.get(key) != null) {
                    continue;
                }
                // The server entry's href picks the resource to delete; a failed delete is skipped
                // silently and the loop goes on.
                if(deleteContact(contactMap.get(key))) {
                    callBack.onItemSuccess();
                }
            }
        }

        Set<String> ll = localMap.keySet();
        Log.e(TAG, "updateServer: " + localMap.size());
        for(String key : ll) {
            if(contactMap.get(key) != null) {
                continue;
            }
            // addContact returns values only after a successful PUT; they are not stored here, but
            // addContact has already written the new source id, eTag and refresh flag into the
            // LocalContactInfo.
            ContentValues values = addContact(localMap.get(key));
            if(values != null) {
                callBack.onItemSuccess();
            }
        }

        return false;


    }

    @Override
    public ContactTaskInfo compare(Map<String, VCard> cards, List<LocalContactInfo> localContacts, long backupTime) {
        return null;
    }

    @Override
    public ContactTaskInfo compare(List<VCardInfo> vCardInfos, List<LocalContactInfo> localContacts, long lastSync) {
        ContactTaskInfo taskInfo = new ContactTaskInfo();
        LocalContactInfo localContact;
        VCardInfo cardInfo;
        for(int i = 0; i < localContacts.size(); i++) {
            localContact = localContacts.get(i);
            // Contacts stored under another account name are not paired or marked here, so the
            // second pass still reaches them unless they were already marked used.
            if(!accountInfo.getAccount().equals(localContact.getUser())) {
                continue;
            }

            for(int j = 0; j < vCardInfos.size(); j++) {
                cardInfo = vCardInfos.get(j);
                // A card already marked used cannot be paired with a second local contact.
                if(cardInfo.isUsed()) {
                    continue;
                }
                if(cardInfo.getHref().equals(localContact.getSourceid())) {
                    if(cardInfo.geteTag().equals(localContact.getSync2())) {
                        // A matching eTag means only that the server copy has not changed; the
                        // local timestamp decides. Example: lastSync 100 and lastUpdate 200 give
                        // an update, while lastUpdate 50 marks both sides used and creates no
                        // task.
                        if(localContact.getLastUpdate() > lastSync) {
                            taskInfo.update(localContact, cardInfo);
                        } else {
                            cardInfo.setUsed(true);
                            localContact.setUsed(true);
                        }
                        break;
                    }
                    // A different eTag means the server copy changed, so an update is queued
                    // whatever the local timestamp is.
                    taskInfo.update(localContact, cardInfo);
                    break;
                }
            }
        }

        // Local contacts with no unchanged server partner go to addOrDelete with a null card.
        for(int i = 0; i < localContacts.size(); i++) {
            localContact = localContacts.get(i);
            if(!localContact.isUsed()) {
                taskInfo.addOrDelete(localContact,null);
            }
        }

        // Cards not marked used in the first pass go to addOrDelete with a null local contact.
        for(int i = 0; i < vCardInfos.size(); i++) {
            cardInfo = vCardInfos.get(i);
            if(!cardInfo.isUsed()) {
                taskInfo.addOrDelete(null, cardInfo);
            }
        }

        return taskInfo;
    }

    @Override
    public boolean deleteContact(VCardInfo vCardInfo) {
        Request.Builder requestBuilder = new Request.Builder();
        String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl() + vCardInfo.getHref();
        Request request = requestBuilder
                .url(requestUrl)
                .delete()
                .build();
        try {
            Response response = getClient().newCall(request).execute();
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public ContentValues addContact(LocalContactInfo info) {
        Log.e(TAG, "updateRemoteContact: " + info.getDisplay_name());
        net.sourceforge.cardme.vcard.VCard vCard = new VCardImpl();
        TelType telType;
        EmailType emailType;
        AdrType adrType;
        NicknameType nicknameType;

        List<PhoneInfo> phoneInfos = info.getPhoneInfos();
        if(phoneInfos != null) {
            for (int i = 0; i < phoneInfos.size(); i++) {
                PhoneInfo phoneInfo = phoneInfos.get(i);
                telType = new TelType();
                telType.setTelephone(phoneInfo.getData1());
                telType.addParam(PhoneInfo.getPhoneType(phoneInfo.getData2()));
                vCard.addTel(telType);
            }
        }

        List<EmailInfo> emailInfos = info.getEmailInfos();
        if(emailInfos != null) {
            for (int i = 0; i < emailInfos.size(); i++) {
                EmailInfo emailInfo = emailInfos.get(i);
                emailType = new EmailType();
                emailType.setEmail(emailInfo.getData1());
                emailType.addParam(EmailInfo.getEmailType(emailInfo.getData2()));
                vCard.addEmail(emailType);
            }
        }

        List<AddressInfo> addressInfos = info.getAddressInfos();
        if(addressInfos != null) {
            for (int i = 0; i < addressInfos.size(); i++) {
                AddressInfo addressInfo = addressInfos.get(i);
                adrType = new AdrType();
                adrType.setStreetAddress(addressInfo.getData1());
                adrType.addParam(AddressInfo.getAdrType(addressInfo.getData2()));
                vCard.addAdr(adrType);
            }
        }

        if(info.getNickName() != null) {
            NicknameInfo nicknameInfo = info.getNickName();
            nicknameType = new NicknameType();
            nicknameType.addNickname(nicknameInfo.getData1());
            vCard.setNickname(nicknameType);
        }

        // NAME is added only for a non-empty display name.
        if(!TextUtils.isEmpty(info.getDisplay_name())) {
            NameType nameType = new NameType();
            nameType.setName(info.getDisplay_name());
            vCard.setName(nameType);
        }

        // N and FN are set from the display name with no check, unlike NAME above.
        vCard.setN(new NType(info.getDisplay_name()));
        vCard.setFN(new FNType(info.getDisplay_name()));

        OrganizationInfo organizationInfo = info.getOrganizationInfo();
        if(organizationInfo == null) {
            Log.e(TAG, "addRemoteContact: organizationInfo is null");
        } else {
            if(organizationInfo.getData1() != null) {
                OrgType orgType = new OrgType();
                orgType.setOrgName(organizationInfo.getData1());
                vCard.setOrg(orgType);
            }

            if(organizationInfo.getData4() != null) {
                TitleType titleType = new TitleType();
                titleType.setTitle(organizationInfo.getData4());
                vCard.setTitle(titleType);
            }
        }

        if(info.getWebsiteInfos() != null) {
            for (int i = 0; i < info.getWebsiteInfos().size(); i++) {
                // The cast assumes every element of getWebsiteInfos is a WebsiteInfo.
                WebsiteInfo website = (WebsiteInfo) info.getWebsiteInfos().get(i);
                vCard.addUrl(new UrlType(website.getData1()));
            }
        }

        if(info.getNoteInfo() != null) {
            vCard.addNote(new NoteType(info.getNoteInfo().getData1()));
        }

        String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl();
        // A new UID is made on each call, even when the card keeps an existing file name, so
        // uploading a contact again gives its card a new UID at the same URL.
        String uid = UUID.randomUUID().toString();
        VersionType versionType = new VersionType();
        versionType.setVersion(VCardVersion.V3_0);
        vCard.setVersion(versionType);
        UidType uidType = new UidType();
        uidType.setUid(uid);
        Log.e(TAG, "updateRemoteContact: uid " + uid);
        vCard.setUid(uidType);

        String url;
        String sourId;
        // reuse an existing .vcf source id, otherwise name the card after the new uid
        if(!TextUtils.isEmpty(info.getSourceid()) && info.getSourceid().endsWith(".vcf")) {
            url = requestUrl + info.getSourceid();
            sourId = info.getSourceid();
        } else {
            url = requestUrl + uid + ".vcf";
            sourId = uid + ".vcf";
        }

        VCardWriter writer = new VCardWriter();
        writer.setVCard(vCard);
        String text = null;
        try {
            text = writer.buildVCardString();
        } catch (VCardBuildException e) {
            e.printStackTrace();
        }

        // A failed vCard build leaves text null, and the method returns before any request is
        // sent.
        if (text == null) {
            return null;
        }
        RequestBody body = RequestBody.create(MediaType.parse("text/vcard;charset=utf-8"), text);
        try {
            Request.Builder requestBuilder = new Request.Builder();
            // The PUT carries no If-Match or If-None-Match header, so it creates the resource or
            // replaces whatever is already at that URL.
            Request request = requestBuilder.put(body).url(url).build();
            Call call = getClient().newCall(request);
            Response response = call.execute();
            if(response.isSuccessful()) {
                info.setRefresh(true);
                ContentValues values = new ContentValues();
                values.put("sync4", sourId);
                info.setSourceid(sourId);
                // The eTag comes from a second, full REPORT after the upload; if the listing fails
                // or has no entry with this href, null is stored as sync2 and compare will later
                // see an eTag mismatch.
                String eTag =  geteTag(accountInfo, sourId);
                values.put("sync2", eTag);
                info.setSync2(eTag);
                values.put("sync3", accountInfo.getAccount());
                return values;
            } else {
                Log.e(TAG, "addRemoteContact: code   " + response.code());
                // On failure the status and body are only logged, and the method falls through to
                // return null.
                Log.e(TAG, "updateRemoteContact: response " + new String(response.body().bytes()));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the whole address book with the same REPORT and returns the eTag of the entry whose
     * href equals id, ignoring case; when several match, the last one wins. It returns null when
     * the listing fails or nothing matches.
     */
    public String geteTag(CardDavAccountInfo accountInfo, String id) {
        Request.Builder requestBuilder = new Request.Builder();
        List<VCardInfo> infos = null;
        try {
            String requestUrl = accountInfo.getHost() + accountInfo.getAddressBookUrl();
            requestBuilder.url(requestUrl);
            String txt = "<?xml version='1.0' encoding='UTF-8' ?>\n" +
                    "<sync-collection xmlns=\"DAV:\">\n" +
                    "<sync-token />\n" +
                    "<sync-level>1</sync-level>\n" +
                    "<prop><getetag />\n" +
                    "</prop></sync-collection>";
            RequestBody body = RequestBody.create(MIME_XML, txt);
            Request request = requestBuilder
                    .method("REPORT", body)
                    .header("Depth", "0")
                    .build();

            Call call = getClient().newCall(request);
            Response response = call.execute();

            InputStream inputStream = response.body().byteStream();
            // Only IO and XML pull errors are caught here, and each leaves infos null; other
            // runtime exceptions reach the caller.
            infos = CardDavXmlUtils.getVCards(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        if (infos == null) {
            return null;
        }


        String eTag = null;
        for (int i = 0; i < infos.size(); i++) {
            if(id.equalsIgnoreCase(infos.get(i).getHref())) {
                eTag = infos.get(i).geteTag();
            }
        }
        return eTag;
    }

    @Override
    public Map<String, Map<String, VCard>> getCardMap() {
        return null;
    }

    @Override
    public Map<String, VCard> getVCards(String filepath) {
        return null;
    }

    @Override
    public AbsFile[] getabs() {
        return new AbsFile[0];
    }

    //创建一个新的通讯录目录
    public void createAddressBook() {
        // Builds an extended MKCOL body whose resourcetype marks the new collection as both a
        // WebDAV collection and a CardDAV addressbook and whose displayname is "address_android".
        // WebDAV is the default namespace, with CAL and CARD as the other prefixes.
        XmlSerializer serializer = CardDavXmlUtils.newSerializer();

        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);
            serializer.setPrefix("", CardDavXmlUtils.NS_WEBDAV);
            serializer.setPrefix("CAL", CardDavXmlUtils.NS_CALDAV);
            serializer.setPrefix("CARD", CardDavXmlUtils.NS_CARDDAV);

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "mkcol");

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "set");

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "prop");

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "resourcetype");

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "collection");
            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "collection");
            serializer.startTag(CardDavXmlUtils.NS_CARDDAV, "addressbook");
            serializer.endTag(CardDavXmlUtils.NS_CARDDAV, "addressbook");

            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "resourcetype");

            serializer.startTag(CardDavXmlUtils.NS_WEBDAV, "displayname");
            serializer.text("address_android");
            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "displayname");

            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "prop");

            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "set");

            serializer.endTag(CardDavXmlUtils.NS_WEBDAV, "mkcol");
            serializer.endDocument();

            // A random UUID names the new collection, giving a URL of the form host/account/uuid/
            // with a trailing slash.
            UUID uuid = UUID.randomUUID();

            String url = accountInfo.getHost() + "/" + accountInfo.getAccount().trim() + "/" + uuid.toString() + "/";
            Log.e(TAG, "createAddressBook: url " + url);

            String msg = writer.toString();
            Log.e(TAG, "createAddressBook: msg " + msg);

            RequestBody body = RequestBody.create(MIME_XML, msg);
            Request request = new Request.Builder()
                    .url(url)
                    .method("MKCOL", body)
                    .build();

            Response response = getClient().newCall(request).execute();
            // Only a 2xx answer updates the account's address-book name and path, which all later
            // card requests then use; on any other status or exception the account stays unchanged
            // and the caller is not told.
            if(response.isSuccessful()) {
                accountInfo.setAddressBook("address_android");
                String addrBookUrl = "/" + accountInfo.getAccount() + "/" + uuid.toString() + "/";
                accountInfo.setAddressBookUrl(addrBookUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a PROPFIND to host/account/ that asks for resourcetype, displayname,
     * addressbook-description, addressbook-home-set and current-user-principal, logs the response
     * headers, and passes the buffered reply with the account to CardDavXmlUtils.getAddressBook.
     * Errors are printed and nothing is returned.
     */
    public void getAddressBook() {

        XmlSerializer xmlSerializer = CardDavXmlUtils.newSerializer();

        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.setPrefix("", CardDavXmlUtils.NS_WEBDAV);
            xmlSerializer.setPrefix("CAL", CardDavXmlUtils.NS_CALDAV);
            xmlSerializer.setPrefix("CARD", CardDavXmlUtils.NS_CARDDAV);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.setPrefix("", CardDavXmlUtils.NS_WEBDAV);
            xmlSerializer.startTag(CardDavXmlUtils.NS_WEBDAV, "propfind");
            xmlSerializer.startTag(CardDavXmlUtils.NS_WEBDAV, "prop");
            xmlSerializer.startTag(CardDavXmlUtils.NS_WEBDAV, "resourcetype");
            xmlSerializer.endTag(CardDavXmlUtils.NS_WEBDAV, "resourcetype");
            xmlSerializer.startTag(CardDavXmlUtils.NS_WEBDAV, "displayname");
            xmlSerializer.endTag(CardDavXmlUtils.NS_WEBDAV, "displayname");
            xmlSerializer.startTag(CardDavXmlUtils.NS_CARDDAV, "addressbook-description");
            xmlSerializer.endTag(CardDavXmlUtils.NS_CARDDAV, "addressbook-description");
            xmlSerializer.startTag(CardDavXmlUtils.NS_CARDDAV, "addressbook-home-set");
            xmlSerializer.endTag(CardDavXmlUtils.NS_CARDDAV, "addressbook-home-set");
            xmlSerializer.startTag(CardDavXmlUtils.NS_WEBDAV, "current-user-principal");
            xmlSerializer.endTag(CardDavXmlUtils.NS_WEBDAV, "current-user-principal");
            xmlSerializer.endTag(CardDavXmlUtils.NS_WEBDAV, "prop");
            xmlSerializer.endTag(CardDavXmlUtils.NS_WEBDAV, "propfind");
            xmlSerializer.endDocument();

            String msg = writer.toString();
            Log.e(TAG, "propfind: " + msg);
            RequestBody body = RequestBody.create(MIME_XML, msg);
            String url = accountInfo.getHost() + "/" + accountInfo.getAccount().trim() + "/";

            Log.e(TAG, "getAddressBook: " + url);
            try {
                Request request = new Request.Builder()
                        .url(url)
                        .method("PROPFIND", body)
                        .header("Depth", "1")
                        .build();
                Response response = getClient().newCall(request).execute();
                Headers headers = response.headers();
                for (String name : headers.names()) {
                    Log.e(TAG, name + " : " + headers.get(name));
                }
                Log.e("response ", "" + response.message());

                // bytes() reads the whole body into memory and closes it, and the parser then
                // works on the in-memory copy.
                InputStream inputStream = new ByteArrayInputStream(response.body().bytes());
                CardDavXmlUtils.getAddressBook(inputStream, accountInfo);
                inputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isCardDav() {
        return true;
    }


}
