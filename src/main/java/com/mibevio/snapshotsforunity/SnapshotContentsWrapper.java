/*
 * Copies bytes between a snapshot's contents and a file on disk. StreamIn and StreamOut each open
 * one stream over the snapshot's ParcelFileDescriptor and one over the file path, then pass them
 * to Stream, which empties the destination and copies until the end of input. Both return Stream's
 * result, or false when a stream cannot be opened, and close whatever was opened in their finally
 * block.
 */
package com.mibevio.snapshotsforunity;

import android.util.Log;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotContentsWrapper {

    /**
     * Chunk size for Stream. For example, a 5000-byte source is copied as reads of 2048, 2048 and
     * 904 bytes, and then a read of -1 ends the loop.
     */
    protected static final int BUFFER_SIZE = 2048;

    protected SnapshotContents contents;

    public SnapshotContentsWrapper(Snapshot snapshot) {
        contents = snapshot.getSnapshotContents();
    }

    public SnapshotContentsWrapper(SnapshotContents c) {
        contents = c;
    }

    /// <summary>
    /// Streams the contents of the underlying SnapshotContents out to the specified file.
    /// </summary>
    public boolean StreamOut(String file) {
        SnapshotsRunnable.Log(Log.VERBOSE, "Streaming out to file: " + file);

        FileInputStream contentsIn = null;
        FileOutputStream fileOut = null;
        // Stays false when opening a stream throws, so a bad path returns false after logging
        // instead of throwing.
        boolean result = false;

        try {
            contentsIn = new FileInputStream(contents.getParcelFileDescriptor().getFileDescriptor());
            fileOut = new FileOutputStream(file);

            result = Stream(contentsIn, fileOut);
        } catch (NullPointerException npe) {
            SnapshotsRunnable.LogException("Parameter 'file' is not a valid path.", npe);
        } catch (FileNotFoundException fnf) {
            SnapshotsRunnable.LogException("Parameter 'file' is not a valid path.", fnf);
        } finally {
            // Each stream is closed on its own and close errors are ignored, so a failure closing
            // one still lets the other close.
            if (contentsIn != null)
                try { contentsIn.close(); } catch(IOException e) { }
            if (fileOut != null)
                try { fileOut.close(); } catch(IOException e) {}
        }

        return result;
    }

    /// <summary>
    /// Streams the contents of the specified file into the underlying SnapshotContents.
    /// </summary>
    public boolean StreamIn(String file) {
        SnapshotsRunnable.Log(Log.VERBOSE, "Streaming in from file: " + file);

        FileInputStream fileIn = null;
        FileOutputStream contentsOut = null;
        boolean result = false;

        try {
            // The snapshot stream is opened first. If the file path then fails, contentsOut is
            // already set, and the finally block closes it.
            contentsOut = new FileOutputStream(contents.getParcelFileDescriptor().getFileDescriptor());
            fileIn = new FileInputStream(file);

            result = Stream(fileIn, contentsOut);
        } catch (NullPointerException npe) {
            SnapshotsRunnable.LogException("Parameter 'file' is not a valid path.", npe);
        } catch (FileNotFoundException fnf) {
            SnapshotsRunnable.LogException("Parameter 'file' is not a valid path.", fnf);
        } finally {
            if (fileIn != null)
                try { fileIn.close(); } catch(IOException e) { }
            if (contentsOut != null)
                try { contentsOut.close(); } catch(IOException e) {}
        }

        return result;
    }

    public static boolean Stream(FileInputStream source, FileOutputStream destination) {
        try {
            // Clear any existing data in the destination before writing.
            if (destination.getChannel().size() > 0) {
                destination.getChannel().truncate(0);
                destination.getChannel().position(0);
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            int totalBytesRead = 0;

            do {
                bytesRead = source.read(buffer, 0, buffer.length);

                if (bytesRead >= 0) {
                    totalBytesRead += bytesRead;

                    destination.write(buffer, 0, bytesRead);
                }
            } while (bytesRead >= 0);

            SnapshotsRunnable.Log(Log.VERBOSE, "Read " + totalBytesRead + " total bytes from stream.");

            return true;
        } catch (IOException io) {
            SnapshotsRunnable.LogException("Streaming failed: ", io);
            return false;
        }
    }

}
