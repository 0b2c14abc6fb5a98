/*
 * Each execute starts a new thread that copies the whole file into a byte array through an 8 KB
 * buffer, then posts one callback to the main looper of the given context. The listener is called
 * exactly once per execute, with either the bytes or null.
 */
package lib.app.common.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cached book file into memory on a background thread and hands the bytes, as stored, to
 * the listener on the main thread. When reading fails, failed is set and the listener gets null.
 */
public class BookLoader {

    /**
     * Set on the reading thread before the callback is posted, so a listener that receives null
     * can check it.
     */
    public boolean failed = false;

    private final Handler mainHandler;
    private final BookLoadListener listener;

    public interface BookLoadListener {
        void onLoaded(byte[] bookData);
    }

    public BookLoader(Context context, BookLoadListener listener) {
        // Bound to the main looper, so onLoaded runs on the main thread whichever thread called
        // execute.
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void execute(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                try (InputStream in = new FileInputStream(file)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    data = out.toByteArray();
                } catch (IOException e) {
                    Log.e("BookLoader", "The book file could not be read", e);
                    failed = true;
                }
                final byte[] bookData = data;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(bookData);
                    }
                });
            }
        }).start();
    }
}
