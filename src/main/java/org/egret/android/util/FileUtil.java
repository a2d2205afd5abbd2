/*
 * Small file helpers used across the runtime: text read and written as UTF-8, stream copying,
 * recursive delete, and a close that swallows IOException.
 */
package org.egret.android.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readText(File file) {
        // isFile is false for folders too, so a folder reads as null, like a missing file.
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(is, bytes);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // is is still null when the FileInputStream constructor throws, which closeQuietly
            // allows.
            closeQuietly(is);
        }
    }

    /**
     * Makes the parent folders. Returns false when the file cannot be written.
     */
    public static boolean writeText(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The result is not checked: a folder that cannot be made shows up as the IOException
            // below, and so as false.
            parent.mkdirs();
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * Copies until the end of the stream and closes neither stream; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static boolean delete(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The children's results are ignored; a child left behind makes this delete fail, so false
        // means something remains.
        return file.delete();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with a stream that fails to close
            }
        }
    }
}
