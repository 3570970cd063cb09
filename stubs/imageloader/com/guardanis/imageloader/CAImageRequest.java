/*
 * Stand-in for the com.guardanis.imageloader image request: takes the image from the loader's
 * file cache (downloading it when missing) off the main thread and sets it on the view on the main looper.
 */
package com.guardanis.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class CAImageRequest {

    private final ImageView imageView;
    private String targetUrl;

    private CAImageRequest(ImageView imageView) {
        this.imageView = imageView;
    }

    public static CAImageRequest create(ImageView imageView) {
        return new CAImageRequest(imageView);
    }

    public CAImageRequest setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    File file = CAImageLoader.getInstance(imageView.getContext()).download(targetUrl);
                    final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    Log.e("CAImageRequest", "Failed to load " + targetUrl, e);
                }
            }
        }).start();
    }
}
