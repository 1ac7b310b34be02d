/*
 * Carries the arguments for starting tracking and can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the fields in the same order:
 * service id, entity name, description, tag and notification text, then the two string maps, each
 * written as a count followed by key/value pairs. A map left null is written as empty, so after a
 * round trip both maps are empty HashMaps rather than null. checkArgs reports the first missing
 * required argument, and getNotifyContent falls back to a fixed text when none is set.
 */
package com.zalrevio.baidu_map_trace.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class StartRequest implements Parcelable {
    /**
     * Rebuilds each request through the Parcel constructor; newArray returns an array of the given
     * size whose slots are all null.
     */
    public static final Creator<StartRequest> CREATOR = new Creator<StartRequest>() {
        @Override
        public StartRequest createFromParcel(Parcel in) {
            return new StartRequest(in);
        }

        @Override
        public StartRequest[] newArray(int size) {
            return new StartRequest[size];
        }
    };

    private long serviceId;
    private String entityName;
    private String entityDesc;
    private int tag;
    private String notifyContent;
    private Map<String, String> columnKey;
    private Map<String, String> trackAttribute;

    /**
     * Checks serviceId before entityName and returns only the first failure; an empty string means
     * the arguments pass. An entityName that is null or "" fails.
     */
    public String checkArgs() {
        String result = "";
        if (serviceId == 0) {
            result = "serviceId无效";
        } else if (TextUtils.isEmpty(entityName)) {
            result = "entityName不能为空";
        }
        return result;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public String getNotifyContent() {
        // An unset or empty notification text is read back as a fixed default, while the field
        // itself stays unchanged.
        return TextUtils.isEmpty(notifyContent) ? "正在使用轨迹服务..." : notifyContent;
    }

    public void setNotifyContent(String notifyContent) {
        this.notifyContent = notifyContent;
    }

    public Map<String, String> getColumnKey() {
        return columnKey;
    }

    public void setColumnKey(Map<String, String> columnKey) {
        this.columnKey = columnKey;
    }

    public Map<String, String> getTrackAttribute() {
        return trackAttribute;
    }

    public void setTrackAttribute(Map<String, String> trackAttribute) {
        this.trackAttribute = trackAttribute;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the read order of the Parcel constructor; a new field has to be
        // added at the same position in both, or every later read is shifted.
        parcel.writeLong(serviceId);
        parcel.writeString(entityName);
        parcel.writeString(entityDesc);
        parcel.writeInt(tag);
        parcel.writeString(notifyContent);
        // Each map is written as a count followed by key/value string pairs; a map that is not set
        // is written as empty.
        Map<String, String> columns = columnKey == null ? new HashMap<>() : columnKey;
        parcel.writeInt(columns.size());
        for (Map.Entry<String, String> entry : columns.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
        Map<String, String> attributes = trackAttribute == null ? new HashMap<>() : trackAttribute;
        parcel.writeInt(attributes.size());
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    /**
     * Creates a request with every field unset; serviceId 0 and a null entityName fail checkArgs
     * until they are set.
     */
    public StartRequest() {

    }

    /**
     * Reads the fields back in the order writeToParcel wrote them, from a parcel positioned at the
     * start of this object's data.
     */
    protected StartRequest(Parcel in) {
        serviceId = in.readLong();
        entityName = in.readString();
        entityDesc = in.readString();
        tag = in.readInt();
        notifyContent = in.readString();
        // Each map is preceded by its entry count; with a count of 2 the loop reads four strings
        // as key, value, key, value.
        int size = in.readInt();
        columnKey = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            columnKey.put(key, value);
        }
        size = in.readInt();
        trackAttribute = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            trackAttribute.put(key, value);
        }
    }

    @Override
    public String toString() {
        // Shows the stored fields, so an unset notifyContent appears as null here rather than as
        // the default text.
        return "StartRequest{" +
                "serviceId=" + serviceId +
                ", entityName='" + entityName + '\'' +
                ", entityDesc='" + entityDesc + '\'' +
                ", tag=" + tag +
                ", notifyContent='" + notifyContent + '\'' +
                ", columnKey=" + columnKey +
                ", trackAttribute=" + trackAttribute +
                '}';
    }
}
