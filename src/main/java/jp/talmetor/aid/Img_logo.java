package jp.talmetor.aid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The POPUP_IMAGE dialog's logo, a 224x30 PNG: a plain placeholder,
 * src/main/resources/jp/talmetor/aid/Img_logo.png
 */
class Img_logo {
    static final byte[] data = read("Img_logo.png");

    /** Reads a resource of this package whole. */
    static byte[] read(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream stream = Img_logo.class.getResourceAsStream(name);
        try {
            byte[] buf = new byte[4096];
            for (int len; (len = stream.read(buf)) > 0; ) {
                bytes.write(buf, 0, len);
            }
            stream.close();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + name, e);
        }
        return bytes.toByteArray();
    }
}
