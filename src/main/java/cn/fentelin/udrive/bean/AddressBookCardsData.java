package cn.fentelin.udrive.bean;

import java.util.List;

/**
 * The server's list of contact backups (JSON), one ListBean per backup.
 */
public class AddressBookCardsData {

    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {

        private String title;       // name of the backup
        private long createTime;    // seconds since the epoch

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }
    }
}
