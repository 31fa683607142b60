/*
 * Stand-in for Play Games services' SnapshotContents: an opened saved game's bytes, kept in a
 * temporary file so that they can be reached through a file descriptor.
 */
package com.google.android.gms.games.snapshot;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class SnapshotContents {
    private final File file;

    SnapshotContents(byte[] data) {
        try {
            file = File.createTempFile("snapshot", ".bin");
            file.deleteOnExit();
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ParcelFileDescriptor getParcelFileDescriptor() {
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public byte[] readFully() throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public boolean writeBytes(byte[] data) {
        try {
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
