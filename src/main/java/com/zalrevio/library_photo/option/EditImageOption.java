/*
 * Describes a batch of image edits as source/destination path pairs plus one shared EditConfig,
 * carried between components as a Parcelable. Each PathGroup checks its own pair through
 * checkValid, which returns the first problem it finds as a message, or null when every check
 * passes. Both classes write their fields to a Parcel and read them back in the same order through
 * a Parcel constructor that their CREATOR calls.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import me.kareluo.imaging.EditConfig;

public class EditImageOption implements Parcelable {
    /**
     * Stays null until set or unparcelled; getPathGroups then returns a fresh empty list that is
     * not stored, so items added to it never reach this option.
     */
    private List<PathGroup> pathGroups;
    private EditConfig option;

    public List<PathGroup> getPathGroups() {
        return pathGroups != null ? pathGroups : new ArrayList<>();
    }

    public void setPathGroups(List<PathGroup> pathGroups) {
        this.pathGroups = pathGroups;
    }

    /**
     * When no config has been set this returns a new default EditConfig each call, so settings
     * changed on it are lost unless it is passed back to setOption.
     */
    public EditConfig getOption() {
        return option != null ? option : new EditConfig();
    }

    public void setOption(EditConfig option) {
        this.option = option;
    }

    public static class PathGroup implements Parcelable {
        private String srcPath;
        private String destPath;

        public String getSrcPath() {
            return CommonUtils.parsePath(srcPath);
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public String getDestPath() {
            return CommonUtils.parsePath(destPath);
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        /**
         * Checks run in order and stop at the first failure: both paths non-empty, then the source
         * passes Checker.isValidPath, then each path passes Checker.isImagePath.
         */
        public String checkValid() {
            String srcPath = getSrcPath();
            String destPath = getDestPath();
            if (CommonUtils.isEmpty(srcPath) || CommonUtils.isEmpty(destPath)) {
                return "srcPath或destPath不能为空";
            }
            if (!Checker.isValidPath(srcPath)) {
                return "srcPath文件不存在";
            }
            if (!Checker.isImagePath(srcPath)) {
                return "srcPath only support jpg/jpeg/png";
            }
            if (!Checker.isImagePath(destPath)) {
                return "destPath only support jpg/jpeg/png";
            }
            // The result of this call is not used; the method still returns null.
            Checker.checkValid(destPath);
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The raw fields are written rather than the getters' parsed values, so the receiver
            // gets the unparsed paths and parses them on access.
            dest.writeString(this.srcPath);
            dest.writeString(this.destPath);
        }

        public PathGroup() {
        }

        protected PathGroup(Parcel in) {
            this.srcPath = in.readString();
            this.destPath = in.readString();
        }

        public static final Parcelable.Creator<PathGroup> CREATOR = new Parcelable.Creator<PathGroup>() {
            @Override
            public PathGroup createFromParcel(Parcel source) {
                return new PathGroup(source);
            }

            @Override
            public PathGroup[] newArray(int size) {
                return new PathGroup[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: the typed list first, then the config.
        dest.writeTypedList(this.pathGroups);
        dest.writeParcelable(this.option, flags);
    }

    public EditImageOption() {
    }

    protected EditImageOption(Parcel in) {
        // If the sender wrote a null list, this reads back null and getPathGroups falls back to an
        // empty list.
        this.pathGroups = in.createTypedArrayList(PathGroup.CREATOR);
        this.option = in.readParcelable(EditConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<EditImageOption> CREATOR = new Parcelable.Creator<EditImageOption>() {
        @Override
        public EditImageOption createFromParcel(Parcel source) {
            return new EditImageOption(source);
        }

        @Override
        public EditImageOption[] newArray(int size) {
            return new EditImageOption[size];
        }
    };
}
