package packets;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Metadata;

/**
 * One chairman-state packet: the sending device type, its text data, send time, order id and the
 * raw payload. PacketEncoder writes it, PacketDecoder reads it back as a metadata entry.
 */
public final class ChairmanState implements Metadata.Entry {
    public static final Parcelable.Creator<ChairmanState> CREATOR = new Parcelable.Creator<ChairmanState>() {
        @Override
        public ChairmanState createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: two strings, two longs, then the byte
            // array.
            return new ChairmanState(in.readString(), in.readString(), in.readLong(), in.readLong(), in.createByteArray());
        }

        @Override
        public ChairmanState[] newArray(int size) {
            return new ChairmanState[size];
        }
    };

    public final String deviceType;
    public final String data;
    public final long sendTime;
    public final long orderId;
    public final byte[] dataIng;

    /**
     * dataIng is kept as given, not copied, so a caller that changes the array changes this entry.
     */
    public ChairmanState(String deviceType, String data, long sendTime, long orderId, byte[] dataIng) {
        this.deviceType = deviceType;
        this.data = data;
        this.sendTime = sendTime;
        this.orderId = orderId;
        this.dataIng = dataIng;
    }

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceType);
        dest.writeString(data);
        dest.writeLong(sendTime);
        dest.writeLong(orderId);
        dest.writeByteArray(dataIng);
    }
}
