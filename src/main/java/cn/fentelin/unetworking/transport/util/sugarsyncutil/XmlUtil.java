/*
 * Turns an XML listing read from a stream into a list of SugarSyncItem objects using a pull
 * parser. Each collection or file start tag opens a new item marked as folder or file, and the
 * child tags met before its end tag fill that item in. The matching end tag appends the item to
 * the list and clears it. Tags met while no item is open are skipped.
 */
package cn.fentelin.unetworking.transport.util.sugarsyncutil;

import android.util.Xml;

import cn.fentelin.unetworking.transport.model.entity.sugarsync.SugarSyncItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtil {
    private static final String TAG = "XmlUtil";
    public  static List<SugarSyncItem> getFolderMessage(InputStream inputStream) throws XmlPullParserException, IOException {

        List<SugarSyncItem> folderList = new ArrayList<SugarSyncItem>();
        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        // 设置输入流 并指定编码方式
        parser.setInput(inputStream, "UTF-8");

        // 产生第一个事件
        int eventType = parser.getEventType();
        // Item being filled; it is null between elements, so child tags outside any collection or
        // file are ignored.
        SugarSyncItem sugarSyncItem=null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:

                    if ("collection".equals(parser.getName())) {
                        sugarSyncItem = new SugarSyncItem();
                        sugarSyncItem.setFile(false);
                    }
                    if ("file".equals(parser.getName())) {
                        sugarSyncItem = new SugarSyncItem();
                        sugarSyncItem.setFile(true);
                    }

                    if (sugarSyncItem==null)break;

                    if ("displayName".equals(parser.getName())){
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so that end tag never reaches the switch on the next pass.
                        sugarSyncItem.setDisplayName(parser.nextText());
                    }

                    if ("ref".equals(parser.getName())) {
                        String ref = parser.nextText();
                        sugarSyncItem.setRef(ref);
                        // fileId keeps the text after the last colon, e.g. a ref ending in ":x9"
                        // gives "x9"; with no colon lastIndexOf is -1 and the whole ref is kept.
                        sugarSyncItem.setFileId(ref.substring(ref.lastIndexOf(":")+1));
                    }

                    // Size, lastModified and fileData are read only for files; contents is read
                    // only for collections.
                    if (sugarSyncItem.isFile()) {

                        if ("size".equals(parser.getName())) {
                            try {
                                // A size that is not a whole number is printed and skipped,
                                // leaving the item's size unset.
                                sugarSyncItem.setFileSize(Long.parseLong(parser.nextText()));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        if ("lastModified".equals(parser.getName())){
                            sugarSyncItem.setModifyTime(parser.nextText());
                        }

                        if ("fileData".equals(parser.getName())){
                            sugarSyncItem.setFileData(parser.nextText());
                        }



                    }else {
                        if ("contents".equals(parser.getName())){
                            sugarSyncItem.setContents(parser.nextText());
                        }
                    }



                    break;
                case XmlPullParser.END_TAG:
                    // Either closing tag appends the open item, so items come out in document
                    // order.
                    if ("collection".equals(parser.getName())) {
                        folderList.add(sugarSyncItem);
                        sugarSyncItem = null;
                    }
                    if ("file".equals(parser.getName())) {
                        folderList.add(sugarSyncItem);
                        sugarSyncItem = null;
                    }

                    break;
            }
            // 如果xml没有结束，则导航到下一个节点
            eventType = parser.next();
        }

        return folderList;

    }

}
