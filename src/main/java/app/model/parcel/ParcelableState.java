/*
 * Carries a map of integer keys to strings, plus a Bundle, across a Parcel. writeToParcel writes
 * the map and then the bundle, and the Parcel constructor reads them back in that order. CREATOR
 * is the factory the platform uses to rebuild instances.
 */
package app.model.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Parcelable holder of an integer-keyed string map and a bundle.
 */
public final class ParcelableState implements Parcelable {

    public HashMap<Integer, String> values;
    public Bundle extras;

    public ParcelableState(Parcel parcel) {
        values = parcel.readHashMap(HashMap.class.getClassLoader());
        extras = parcel.readBundle(Bundle.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Keep this order in step with the constructor; otherwise the bundle would be read from
        // the map's bytes.
        parcel.writeMap(values);
        parcel.writeBundle(extras);
    }

    public static final Parcelable.Creator<ParcelableState> CREATOR = new Parcelable.Creator<ParcelableState>() {
        @Override
        public ParcelableState createFromParcel(Parcel parcel) {
            return new ParcelableState(parcel);
        }

        @Override
        public ParcelableState[] newArray(int size) {
            return new ParcelableState[size];
        }
    };
}
