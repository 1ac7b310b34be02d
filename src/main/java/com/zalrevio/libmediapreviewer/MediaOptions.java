/*
 * Carries the settings for the previewer and its page fragments through a Bundle: the start page
 * index, a no-cache flag, and optional text styling for the shadow, the two bottom buttons and the
 * description. Each of the three classes is Parcelable. Each writes its fields in a fixed order,
 * and its Parcel constructor and readFromParcel read them back in that same order, so adding or
 * reordering a field means changing all of them together. There are no setters, so values arrive
 * only by unparcelling, and a no-arg instance holds 0, null and false.
 */
package com.zalrevio.libmediapreviewer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 传递给控制器的参数
 */
public class MediaOptions implements Parcelable {
    /**
     * The requested first page. The previewer clamps it into 0..count-1 before use, so 7 with 5
     * pages opens page 4.
     */
    private int selectedIndex;
    /**
     * May be null, in which case the previewer leaves the bottom-button texts as laid out.
     */
    private TextProperty textProperty;
    private boolean noCache;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public TextProperty getTextProperty() {
        return textProperty;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public MediaOptions() {
    }

    /**
     * Reads an int, a TextProperty and a byte, the same order writeToParcel uses. A byte of 0
     * means false and any other value means true.
     */
    protected MediaOptions(Parcel in) {
        selectedIndex = in.readInt();
        // readParcelable gives back null when null was written, so an absent TextProperty survives
        // the round trip.
        textProperty = in.readParcelable(TextProperty.class.getClassLoader());
        noCache = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MediaOptions> CREATOR = new Parcelable.Creator<MediaOptions>() {
        @Override
        public MediaOptions createFromParcel(Parcel in) {
            return new MediaOptions(in);
        }

        @Override
        public MediaOptions[] newArray(int size) {
            return new MediaOptions[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors among the parcelled fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.selectedIndex);
        parcel.writeParcelable(this.textProperty, flags);
        // The boolean travels as one byte, 1 or 0.
        parcel.writeByte(this.noCache ? (byte) 1 : (byte) 0);
    }

    /**
     * Refills this existing instance from a Parcel laid out by writeToParcel, in the same order as
     * the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        this.selectedIndex = in.readInt();
        this.textProperty = in.readParcelable(TextProperty.class.getClassLoader());
        this.noCache = in.readByte() != 0;
    }

    /**
     * Four optional Content blocks. Any of them may be null, since writeParcelable and
     * readParcelable carry nulls.
     */
    public static class TextProperty implements Parcelable {
        private Content shadow;
        // 底部按钮文字信息
        private Content leftBtn;
        private Content rightBtn;
        private Content description;

        public Content getShadow() {
            return shadow;
        }

        public Content getLeftBtn() {
            return leftBtn;
        }

        public Content getRightBtn() {
            return rightBtn;
        }

        public Content getDescription() {
            return description;
        }

        public TextProperty() {
        }

        /**
         * The order shadow, leftBtn, rightBtn, description must match writeToParcel and
         * readFromParcel exactly.
         */
        protected TextProperty(Parcel in) {
            shadow = in.readParcelable(Content.class.getClassLoader());
            leftBtn = in.readParcelable(Content.class.getClassLoader());
            rightBtn = in.readParcelable(Content.class.getClassLoader());
            description = in.readParcelable(Content.class.getClassLoader());
        }

        public static final Parcelable.Creator<TextProperty> CREATOR = new Parcelable.Creator<TextProperty>() {
            @Override
            public TextProperty createFromParcel(Parcel in) {
                return new TextProperty(in);
            }

            @Override
            public TextProperty[] newArray(int size) {
                return new TextProperty[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Same four-field order as the Parcel constructor; a null field is written as a null
            // marker.
            parcel.writeParcelable(this.shadow, flags);
            parcel.writeParcelable(this.leftBtn, flags);
            parcel.writeParcelable(this.rightBtn, flags);
            parcel.writeParcelable(this.description, flags);
        }

        public void readFromParcel(Parcel in) {
            shadow = in.readParcelable(Content.class.getClassLoader());
            leftBtn = in.readParcelable(Content.class.getClassLoader());
            rightBtn = in.readParcelable(Content.class.getClassLoader());
            description = in.readParcelable(Content.class.getClassLoader());
        }

        /**
         * One styled text: the string, a size the previewer hands to setTextSize, a colour string,
         * an alpha value and a watermark flag.
         */
        public static class Content implements Parcelable {
            private String text;
            private int size;
            /**
             * Kept as text. The previewer rewrites 0x to # before Color.parseColor, so 0xFF0000 is
             * read as #FF0000.
             */
            private String color;
            private float alpha;
            // 是否存入图片的时候保存水印
            private boolean saveWatermark;

            public Content() {
            }

            public String getText() {
                // Null text reads as an empty string, so callers can pass it to setText without a
                // check.
                return text == null ? "" : text;
            }

            public int getSize() {
                return size;
            }

            public String getColor() {
                return color;
            }

            public float getAlpha() {
                return alpha;
            }

            public boolean isSaveWatermark() {
                return saveWatermark;
            }

            /**
             * The field order text, size, color, alpha, flag mirrors writeToParcel below; the flag
             * is 0 for false.
             */
            protected Content(Parcel in) {
                text = in.readString();
                size = in.readInt();
                color = in.readString();
                alpha = in.readFloat();
                saveWatermark = in.readByte() != 0;
            }

            public static final Creator<Content> CREATOR = new Creator<Content>() {
                @Override
                public Content createFromParcel(Parcel in) {
                    return new Content(in);
                }

                @Override
                public Content[] newArray(int size) {
                    return new Content[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(text);
                dest.writeInt(size);
                dest.writeString(color);
                dest.writeFloat(alpha);
                dest.writeByte((byte) (saveWatermark ? 1 : 0));
            }
        }
    }
}
