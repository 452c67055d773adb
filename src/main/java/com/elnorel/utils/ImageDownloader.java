/*
 * An AsyncTask whose doInBackground opens the URL's stream and decodes it into a Bitmap off the
 * main thread. onPostExecute then passes the result to the listener, which gets null both on an
 * IOException and when the bytes don't decode as an image.
 */
package com.elnorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the image of a URL and hands it (null when it can't be had) to the listener.
 */
public class ImageDownloader extends AsyncTask<Void, Void, Bitmap> {

    private final String TAG = ImageDownloader.class.getSimpleName();
    private final String url;
    private final Tools tools;
    private final ImageLoaderListener listener;

    public interface ImageLoaderListener {
        void onImageDownloaded(Bitmap bmp);
    }

    public ImageDownloader(String url, Context context, ImageLoaderListener listener) {
        this.url = url;
        this.tools = new Tools(context);
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (IOException e) {
            tools.Log("E", TAG, "doInBackground", e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // Runs once per execute, on the main thread, so the listener may update views.
        listener.onImageDownloaded(bmp);
    }
}
