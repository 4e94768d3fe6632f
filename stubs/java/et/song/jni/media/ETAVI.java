/*
 * Stand-in for the et.song.jni.media library (a native snapshot/AVI helper no registry serves):
 * ETAVI, written from its callers (ETVideoView). takePhoto keeps a camera frame, already a JPEG,
 * as a snapshot file in the app's album.
 */
package et.song.jni.media;

import com.talranex.app.ETGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ETAVI {

    public ETAVI() {
    }

    /**
     * Writes the first len bytes of data to a new file named after the time in the snapshot
     * folder; returns its path, or null when there is no folder or the write fails.
     */
    public String takePhoto(byte[] data, int len) {
        String folder = ETGlobal.snapshotImagePath();
        if (folder == null || data == null || len <= 0 || len > data.length) {
            return null;
        }
        File file = new File(folder, ETGlobal.newImageFileName() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data, 0, len);
        } catch (IOException e) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
