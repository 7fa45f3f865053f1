// Stand-in for Firebase Storage's StorageTask (Google's servers): a finished local transfer whose listeners run on the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * The subclass copies on the calling thread in its constructor, so the transfer has finished
 * before any listener is added. Each listener added is then posted to the main thread, and they
 * run in the order they were added.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultT snapshot;
    private Exception exception;

    /** Records the outcome of the copy; a null exception means it succeeded. */
    void finish(ResultT snapshot, Exception exception) {
        this.snapshot = snapshot;
        this.exception = exception;
    }

    /** Copies the stream into the file, making its folders, and returns the bytes copied. */
    static long copy(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        long count = 0;
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
        } finally {
            out.close();
        }
        return count;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(final OnSuccessListener<? super ResultT> listener) {
        if (exception == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(snapshot);
                }
            });
        }
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(final OnFailureListener listener) {
        if (exception != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(StorageTask.this);
            }
        });
        return this;
    }

    /** Reports the finished transfer once, also when it failed. */
    public StorageTask<ResultT> addOnProgressListener(final OnProgressListener<? super ResultT> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(snapshot);
            }
        });
        return this;
    }

    @Override
    public boolean isComplete() {
        // Always true, as the copy ends in the constructor; in Firebase Storage it stays false
        // while the transfer runs.
        return true;
    }

    @Override
    public boolean isSuccessful() {
        return exception == null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public ResultT getResult() {
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return snapshot;
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return getResult();
    }

    @Override
    public Exception getException() {
        return exception;
    }

    // Task declares these forms abstract; the app uses only the plain forms above.

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        // Throws, where Firebase Storage runs the listener on the given executor.
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        // Throws, where Firebase Storage runs the listener and drops it when the activity stops.
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        // Throws, where Firebase Storage runs the listener on the given executor.
        throw new UnsupportedOperationException();
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        // Throws, where Firebase Storage drops the listener when the activity stops.
        throw new UnsupportedOperationException();
    }
}
