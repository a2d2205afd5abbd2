/*
 * Extracts a zip on the calling thread, entry by entry, under destDir, making folders and copying
 * each file's bytes. After every entry, whether folder or file, the listener gets the running
 * count against the archive's entry count. A run ends in onError or onComplete, never both,
 * because the catch returns before onComplete. Files written before a failure stay on disk.
 */
package org.egret.runtime.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.egret.android.util.FileUtil;
import org.egret.runtime.executor.Task;

/**
 * Extracts every entry of a zip under a folder, reporting onProgress(entries done, entry count).
 */
public class UnzipTask implements Task {

    private final String zipPath;
    private final String destDir;
    private final UnzipListener listener;

    public UnzipTask(String zipPath, String destDir, UnzipListener listener) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.listener = listener;
    }

    @Override
    public void execute() {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            // size() counts folder entries too. A zip holding main.js and res/a.txt reports 1/2
            // and then 2/2.
            int total = zip.size();
            int current = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // A zip need not list a folder entry before the files inside it, so each
                    // file's parent folders are made here.
                    target.getParentFile().mkdirs();
                    InputStream is = zip.getInputStream(entry);
                    OutputStream os = new FileOutputStream(target);
                    try {
                        FileUtil.copy(is, os);
                    } finally {
                        FileUtil.closeQuietly(is);
                        FileUtil.closeQuietly(os);
                    }
                }
                // The pre-increment makes the first report 1 rather than 0, and the last one
                // equals total.
                listener.onProgress(++current, total);
            }
        } catch (IOException e) {
            listener.onError(e.toString());
            return;
        } finally {
            // The archive is closed on both the error path and the success path, before onComplete
            // runs.
            FileUtil.closeQuietly(zip);
        }
        listener.onComplete();
    }
}
