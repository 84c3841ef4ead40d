/*
 * Carries the settings for a progress dialog (a context, the text to show, whether it can be
 * cancelled and whether a return button is shown) and flattens them into a Parcel so they can pass
 * between Android components. The Parcel constructor and CREATOR rebuild the object, reading the
 * fields in the same order they are written.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class XDProgressDialogInfo implements Parcelable {

    /**
     * Survives a Parcel round trip only when the object is itself Parcelable; otherwise it comes
     * back null after unparcelling.
     */
    private Context context;
    private String content;
    private boolean cancelable;
    private boolean isReturnButtonShow;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public boolean isReturnButtonShow() {
        return isReturnButtonShow;
    }

    public void setReturnButtonShow(boolean returnButtonShow) {
        isReturnButtonShow = returnButtonShow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An activity or application context is not parcelable: it is written as null.
        dest.writeParcelable(this.context instanceof Parcelable ? (Parcelable) this.context : null, flags);
        dest.writeString(this.content);
        // Each boolean is stored as one byte, 1 or 0, and the reading constructor treats any
        // non-zero byte as true.
        dest.writeByte(this.cancelable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReturnButtonShow ? (byte) 1 : (byte) 0);
    }

    public XDProgressDialogInfo() {
    }

    protected XDProgressDialogInfo(Parcel in) {
        // Reads must follow writeToParcel's order exactly (context, content, cancelable, return
        // button); swapping any two would shift every later value.
        this.context = in.readParcelable(Context.class.getClassLoader());
        this.content = in.readString();
        this.cancelable = in.readByte() != 0;
        this.isReturnButtonShow = in.readByte() != 0;
    }

    public static final Parcelable.Creator<XDProgressDialogInfo> CREATOR = new Parcelable.Creator<XDProgressDialogInfo>() {
        @Override
        public XDProgressDialogInfo createFromParcel(Parcel source) {
            return new XDProgressDialogInfo(source);
        }

        @Override
        public XDProgressDialogInfo[] newArray(int size) {
            return new XDProgressDialogInfo[size];
        }
    };
}
