/*
 * XOR-enciphers a whole file into another by streaming it through an 8 KB buffer, keeping its
 * place in the key across buffers.
 */
package org.egret.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Symmetric file cipher: each byte is XORed with the key's UTF-8 bytes in turn, so the same call
 * enciphers and deciphers.
 */
public class FileCipher {

    private final byte[] key;

    public FileCipher(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public void process(File out, File in) throws IOException {
        // The input is opened first, so a missing input throws before the output file is created
        // or emptied.
        InputStream is = new FileInputStream(in);
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            long position = 0;
            int read;
            while ((read = is.read(buffer)) != -1) {
                for (int i = 0; i < read; i++, position++) {
                    // position keeps counting across reads, so the key lines up the same however
                    // the reads split the file; with a 3-byte key, byte 8192 uses key[8192 % 3],
                    // which is key[2].
                    buffer[i] ^= key[(int) (position % key.length)];
                }
                os.write(buffer, 0, read);
            }
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(os);
        }
    }
}
