/*
 * Carries an ad's display window, countdown length, skip button styling and extra params between
 * components as a Parcelable. Its fields are filled by Gson from JSON or by CREATOR from a parcel,
 * and with no setters, asInterval and the getters only read them.
 */
package com.zalrevio.plugin.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 广告配置: read by Gson from the config JSON that the page hands to savePath / openAdPage.
 * Times are in milliseconds (startTime/endTime since the epoch, 0 for no bound).
 */
public class AdsConfig implements Parcelable {

    private long startTime;
    private long endTime;
    private long duration;
    private boolean skippable;
    private boolean showDuration;
    private String skipTextColor;
    private String countDownTextColor;
    private String skipBtnBgColor;
    private String params;

    /**
     * Whether the ad is due now: now lies between startTime and endTime.
     */
    public boolean asInterval() {
        // With startTime 0 the lower bound always holds, and endTime 0 removes the upper bound;
        // for example, start 1000 and end 0 makes the ad due from 1000 on without end.
        long now = System.currentTimeMillis();
        return now >= startTime && (endTime == 0 || now <= endTime);
    }

    public boolean isSkippable() {
        return skippable;
    }

    public boolean isShowDuration() {
        return showDuration;
    }

    public String getSkipTextColor() {
        return skipTextColor;
    }

    public String getCountDownTextColor() {
        return countDownTextColor;
    }

    public String getSkipBtnBgColor() {
        return skipBtnBgColor;
    }

    public long getDuration() {
        return duration;
    }

    public String getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in createFromParcel field for field, or
        // values land in the wrong fields.
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(duration);
        // Booleans travel as ints, 1 for true and 0 for false.
        dest.writeInt(skippable ? 1 : 0);
        dest.writeInt(showDuration ? 1 : 0);
        dest.writeString(skipTextColor);
        dest.writeString(countDownTextColor);
        dest.writeString(skipBtnBgColor);
        dest.writeString(params);
    }

    public static final Creator<AdsConfig> CREATOR = new Creator<AdsConfig>() {
        @Override
        public AdsConfig createFromParcel(Parcel in) {
            // Uses the implicit no-argument constructor, the same one Gson can use.
            AdsConfig config = new AdsConfig();
            config.startTime = in.readLong();
            config.endTime = in.readLong();
            config.duration = in.readLong();
            // Any value other than 1 reads as false.
            config.skippable = in.readInt() == 1;
            config.showDuration = in.readInt() == 1;
            config.skipTextColor = in.readString();
            config.countDownTextColor = in.readString();
            config.skipBtnBgColor = in.readString();
            config.params = in.readString();
            return config;
        }

        @Override
        public AdsConfig[] newArray(int size) {
            return new AdsConfig[size];
        }
    };
}
