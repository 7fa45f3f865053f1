// Stand-in for Firebase Storage (Google's servers): objects are files under a local folder, named by file:// URLs.
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /**
     * The folder is the system property firebase.storage.dir, by default
     * target/firebase-storage in the working directory (the build's own), read on each call.
     */
    public static FirebaseStorage getInstance() {
        String defaultDir = new File("target", "firebase-storage").getPath();
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", defaultDir)).getAbsoluteFile());
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }

    /** Takes back a download URL: a file:// URL of a file under the folder. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        String path = new File(URI.create(fullUrl)).getAbsolutePath();
        String rootPath = root.getPath() + File.separator;
        if (!path.startsWith(rootPath)) {
            throw new IllegalArgumentException("Not a storage URL: " + fullUrl);
        }
        return new StorageReference(root, path.substring(rootPath.length()));
    }
}
