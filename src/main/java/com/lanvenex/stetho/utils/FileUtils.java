/*
 * Static helpers for preparing a directory and for copying stream contents, either between two
 * streams or into a file; they keep no state.
 */
package com.lanvenex.stetho.utils;

import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class FileUtils {

    /**
     * Returns true when the directory was created or already exists and false for null; a failed
     * mkdirs throws instead of returning false.
     */
    public static boolean ensureDirectoryExists(File dir, PrintStream p) throws DumpException {
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                throw new DumpException("Failed to create directory: " + dir.getAbsolutePath());
            }
            if (p != null) {
                p.println("Created directory: " + dir.getAbsolutePath());
            }
            return true;
        }
        return dir != null && dir.exists();
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        // Reads in 4096-byte chunks until end of stream; neither stream is flushed or closed here.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static void saveStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        // Opening the file truncates any existing content; only the output stream is closed, and
        // the input stays with the caller.
        try (OutputStream outputStream = new FileOutputStream(outputFile)) {
            copyStream(inputStream, outputStream);
        }
    }
}
