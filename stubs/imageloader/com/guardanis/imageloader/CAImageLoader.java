/*
 * Stand-in for the com.guardanis.imageloader image loader, which no registry serves: only the
 * members that the icon-ad module calls, a file cache in the app's cache dir and one download routine.
 */
package com.guardanis.imageloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CAImageLoader {

    private static CAImageLoader instance;
    private final FileCache fileCache;

    private CAImageLoader(Context context) {
        fileCache = new FileCache(context.getApplicationContext());
    }

    public static synchronized CAImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CAImageLoader(context);
        }
        return instance;
    }

    public FileCache getFileCache() {
        return fileCache;
    }

    // The cached file of url, downloaded first when missing. Blocks on the network.
    public File download(String url) throws IOException {
        File file = fileCache.getFile(url);
        if (!file.exists()) {
            File part = new File(file.getPath() + ".part");
            try (InputStream in = new URL(url).openStream()) {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public static class FileCache {

        private final Context context;

        FileCache(Context context) {
            this.context = context;
        }

        // A file in the app's cache dir named from the URL.
        public File getFile(String url) {
            return new File(context.getCacheDir(), url.replaceAll("[^A-Za-z0-9._-]", "_"));
        }
    }
}
