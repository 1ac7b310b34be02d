/*
 * Holds the settings for opening an album: custom mode, whether editing is on, the EditConfig used
 * for it, an integer size limit and whether original images are allowed. It crosses component
 * boundaries as a Parcelable: writeToParcel stores the fields in a fixed order and the Parcel
 * constructor reads them back in that same order. Booleans travel as single bytes.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.kareluo.imaging.EditConfig;

public class OpenAlbumOption implements Parcelable {
    private boolean customMode = false;
    private boolean edit = false;
    private EditConfig editConfig;
    /**
     * Defaults to 0 until setMaxVPSize is called.
     */
    private int maxVPSize;
    private boolean allowOriginalImage = false;

    public OpenAlbumOption() {
    }

    /**
     * The read order must match writeToParcel exactly; any nonzero byte is read as true.
     */
    protected OpenAlbumOption(Parcel in) {
        this.customMode = in.readByte() != 0;
        this.edit = in.readByte() != 0;
        this.editConfig = in.readParcelable(EditConfig.class.getClassLoader());
        this.maxVPSize = in.readInt();
        this.allowOriginalImage = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.customMode ? 1 : 0));
        dest.writeByte((byte) (this.edit ? 1 : 0));
        dest.writeParcelable(this.editConfig, flags);
        dest.writeInt(this.maxVPSize);
        dest.writeByte((byte) (this.allowOriginalImage ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMaxVPSize() {
        return maxVPSize;
    }

    public void setMaxVPSize(int maxVPSize) {
        this.maxVPSize = maxVPSize;
    }

    public boolean isCustomMode() {
        return customMode;
    }

    public void setCustomMode(boolean customMode) {
        this.customMode = customMode;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    /**
     * With no config set, this returns a new default EditConfig on each call, and that instance is
     * not kept.
     */
    public EditConfig getEditConfig() {
        return editConfig != null ? editConfig : new EditConfig();
    }

    public void setEditConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
    }

    public boolean isAllowOriginalImage() {
        return allowOriginalImage;
    }

    public void setAllowOriginalImage(boolean allowOriginalImage) {
        this.allowOriginalImage = allowOriginalImage;
    }

    public static final Creator<OpenAlbumOption> CREATOR = new Creator<OpenAlbumOption>() {
        @Override
        public OpenAlbumOption createFromParcel(Parcel in) {
            return new OpenAlbumOption(in);
        }

        @Override
        public OpenAlbumOption[] newArray(int size) {
            return new OpenAlbumOption[size];
        }
    };
}
