package co.valmera.app.data.model.notices.history;

import android.os.Parcel;

/**
 * Represents one row in a history list: either a copy of a real entry or a header-only row. For
 * header rows, the header text is stored in the inherited time field. When parcelled, the header
 * flag is appended after all of the parent's fields.
 */
public class NoticeHistoryItem extends NoticeHistory{

    private boolean isOnlyHeader;

    /**
     * Copies six fields. createdByUser, status and isEditable are not copied, so they stay at 0,
     * -1 and NO. The attachment list reference is shared with the source, so changes to one list
     * show in both.
     */
    public NoticeHistoryItem(NoticeHistory history) {
        this.setTime(history.getTime());
        this.setAttachments(history.getAttachments());
        this.setId(history.getId());
        this.setDescription(history.getDescription());
        this.setTutorName(history.getTutorName());
        this.setUserId(history.getUserId());
    }

    public boolean isOnlyHeader() {
        return isOnlyHeader;
    }

    public void setOnlyHeader(boolean onlyHeader) {
        isOnlyHeader = onlyHeader;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.isOnlyHeader ? (byte) 1 : (byte) 0);
    }

    /**
     * Reuses time for the header text. Every other field keeps its default, including an empty
     * attachment list.
     */
    public NoticeHistoryItem(String header, boolean onlyHeader) {
        this.setTime(header);
        this.isOnlyHeader = onlyHeader;
    }

    public NoticeHistoryItem(Parcel in) {
        super(in);
        // This line must come after super(in), because the flag was written after the parent's
        // fields.
        this.isOnlyHeader = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NoticeHistoryItem> CREATOR = new Creator<NoticeHistoryItem>() {
        @Override
        public NoticeHistoryItem createFromParcel(Parcel source) {
            return new NoticeHistoryItem(source);
        }

        @Override
        public NoticeHistoryItem[] newArray(int size) {
            return new NoticeHistoryItem[size];
        }
    };
}
