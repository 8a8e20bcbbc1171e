/*
 * Metadata entry carrying one application's control code and its URL, written to and read from a
 * Parcel so it can travel inside Metadata like any other entry.
 */
package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Metadata;

import androidx.media3.common.util.Assertions;

public final class AitEntry implements Metadata.Entry {
    public static final Parcelable.Creator<AitEntry> CREATOR = new Parcelable.Creator<AitEntry>() {
        @Override
        public AitEntry createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them, url first and then the
            // control code; a null url string fails the not-null check.
            String url = Assertions.checkNotNull(in.readString());
            return new AitEntry(in.readInt(), url);
        }

        @Override
        public AitEntry[] newArray(int size) {
            return new AitEntry[size];
        }
    };

    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + url + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(controlCode);
    }
}
