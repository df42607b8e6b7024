package com.sybedor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset whole into memory. The assets ship plain, so the bytes are returned as read.
 */
public abstract class AssetDecryptor {
    public static ByteArrayInputStream readDecryptedAsset(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
