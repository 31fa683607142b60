/*
 * Stand-in for Play Games services' SnapshotMetadata: one saved game's unique name (also its id),
 * description, played time, last-modified time and cover image.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
    private final String uniqueName;
    private final String description;
    private final long playedTime;
    private final long lastModifiedTimestamp;
    private final Bitmap coverImage;

    public SnapshotMetadata(String uniqueName, String description, long playedTime, long lastModifiedTimestamp, Bitmap coverImage) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.playedTime = playedTime;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.coverImage = coverImage;
    }

    /** This metadata with the change applied, modified now. */
    public SnapshotMetadata change(SnapshotMetadataChange change) {
        // Play Games services' SnapshotMetadata has no such method; this stub builds the committed
        // metadata itself, stamping the current time as the last-modified time.
        return new SnapshotMetadata(uniqueName,
                change.getDescription() != null ? change.getDescription() : description,
                change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : playedTime,
                System.currentTimeMillis(),
                change.getCoverImage() != null ? change.getCoverImage() : coverImage);
    }

    /**
     * Here the id is the unique name, while in Play Games services they are separate values.
     */
    public String getSnapshotId() {
        return uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getPlayedTime() {
        return playedTime;
    }

    public long getLastModifiedTimestamp() {
        return lastModifiedTimestamp;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeLong(playedTime);
        out.writeLong(lastModifiedTimestamp);
        out.writeParcelable(coverImage, flags);
    }

    public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readLong(), in.readLong(),
                    in.<Bitmap>readParcelable(Bitmap.class.getClassLoader()));
        }

        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
