/*
 * Parcelable setting record whose data type must be one of 0 to 4 when built directly. The parcel
 * carries key, value, display name, description, data type, modifier and origin plugin, in that
 * order; timestamp is not carried.
 */
package net.mellalio;

import android.os.Parcel;
import android.os.Parcelable;

public class Setting implements Parcelable {

    public int originPlugin;
    public long timestamp;
    public String key;
    public String value;
    public String displayName;
    public String description;
    private int dataType;
    public int modifier;

    /**
     * Lets Android rebuild Setting objects and arrays from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
        public Setting createFromParcel(Parcel parcel) {
            return new Setting(parcel);
        }

        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    public Setting(int dataType) {
        this.originPlugin = -1;
        this.timestamp = -1L;
        // Any type outside 0 to 4 throws; for example, 5 gives "unsupported dataType5. Use only
        // TYPE_ constants form SharedSettings."
        if (dataType != 0 && dataType != 1 && dataType != 2 && dataType != 3 && dataType != 4) {
            StringBuilder message = new StringBuilder();
            message.append("unsupported dataType");
            message.append(dataType);
            message.append(". Use only TYPE_ constants form SharedSettings.");
            throw new IllegalArgumentException(message.toString());
        } else {
            this.dataType = dataType;
        }
    }

    public int getDataType() {
        return this.dataType;
    }

    /**
     * Reads must follow the write order in writeToParcel; timestamp is not read, so it keeps its
     * earlier value.
     */
    public void readFromParcel(Parcel parcel) {
        this.key = parcel.readString();
        this.value = parcel.readString();
        this.displayName = parcel.readString();
        this.description = parcel.readString();
        this.dataType = parcel.readInt();
        this.modifier = parcel.readInt();
        this.originPlugin = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.key);
        parcel.writeString(this.value);
        parcel.writeString(this.displayName);
        parcel.writeString(this.description);
        parcel.writeInt(this.dataType);
        parcel.writeInt(this.modifier);
        parcel.writeInt(this.originPlugin);
    }

    /**
     * Sets the defaults and then reads the parcel; the data type read here skips the 0 to 4 check,
     * and timestamp stays -1.
     */
    public Setting(Parcel parcel) {
        this.originPlugin = -1;
        this.timestamp = -1L;
        readFromParcel(parcel);
    }
}
