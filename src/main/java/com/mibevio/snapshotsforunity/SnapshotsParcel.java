/*
 * Carries a task's Binder inside an Intent extra so SnapshotsHelper can reach the task object. The
 * binder is written as a strong binder and cast back on read, which gives the original Binder
 * object when the parcel is read in the same process.
 */
package com.mibevio.snapshotsforunity;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotsParcel implements Parcelable {
    private SnapshotsRunnable.Binder binder;

    public SnapshotsRunnable.Binder getBinder() {
        return binder;
    }

    public SnapshotsParcel(SnapshotsRunnable.Binder binder) {
        this.binder = binder;
    }

    public SnapshotsParcel(Parcel in) {
        binder = (SnapshotsRunnable.Binder) in.readStrongBinder();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeStrongBinder(binder);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SnapshotsParcel createFromParcel(Parcel in) {
            return new SnapshotsParcel(in);
        }
        public SnapshotsParcel[] newArray(int size) {
            return new SnapshotsParcel[size];
        }
    };
}
