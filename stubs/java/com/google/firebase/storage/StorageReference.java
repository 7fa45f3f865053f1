// Stand-in for Firebase Storage's StorageReference (Google's servers): a path under the local storage folder.
package com.google.firebase.storage;

import java.io.File;
import java.io.InputStream;

public class StorageReference {
    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(root, path.length() == 0 ? pathString : path + "/" + pathString);
    }

    /**
     * Copies at once on the calling thread; the real upload runs asynchronously.
     */
    public UploadTask putStream(InputStream stream) {
        return new UploadTask(new File(root, path), stream);
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(new File(root, path), destinationFile);
    }
}
