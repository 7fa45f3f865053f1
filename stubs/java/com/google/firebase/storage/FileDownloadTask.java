// Stand-in for Firebase Storage's FileDownloadTask (Google's servers): copies a stored object into a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    /** A missing object fails with FileNotFoundException. */
    FileDownloadTask(File source, File destination) {
        IOException failure = null;
        try {
            InputStream in = new FileInputStream(source);
            try {
                copy(in, destination);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Failures here are plain IOExceptions, where Firebase Storage reports a
            // StorageException.
            failure = e;
        }
        finish(new TaskSnapshot(), failure);
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
