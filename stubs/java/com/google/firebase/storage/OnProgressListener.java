// Stand-in for Firebase Storage's OnProgressListener (Google's servers): told how far a transfer got.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
