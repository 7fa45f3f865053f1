// Stand-in for Firebase Storage's UploadTask (Google's servers): copies a stream into the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    /** Copies the whole stream into the file. The stream is left open for its owner. */
    UploadTask(File file, InputStream stream) {
        long bytes = 0;
        IOException failure = null;
        try {
            bytes = copy(stream, file);
        } catch (IOException e) {
            failure = e;
        }
        finish(new TaskSnapshot(Uri.fromFile(file), bytes), failure);
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;
        private final long bytesTransferred;

        TaskSnapshot(Uri downloadUrl, long bytesTransferred) {
            this.downloadUrl = downloadUrl;
            this.bytesTransferred = bytesTransferred;
        }

        /** The file:// URI of the stored object; getReferenceFromUrl, Picasso and MediaPlayer open it. */
        public Uri getDownloadUrl() {
            return downloadUrl;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }
    }
}
