/*
 * Builds small GIF streams byte by byte, runs GifDecoder.read over them and checks status, frame
 * count, per-frame delays and every pixel of each composed 2 by 3 frame; image() writes each image
 * block and assertPixels compares a frame row by row.
 */
package jp.talmetor.aid;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;

    /**
     * A 2x3 screen: a red frame (50 ms); a green column at x=1 whose middle pixel is transparent
     * (200 ms, then restored to background); an interlaced column at x=0 drawn in rows 0, 2, 1.
     */
    @Test
    public void composesFramesWithDelaysTransparencyDisposalAndInterlace() {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // Flags 0x81 announce a global color table of 2^(1+1) = 4 entries: index 0 red, 1 green, 2
        // blue, 3 white, with background index 0.
        gif.writeBytes(new byte[] { 'G', 'I', 'F', '8', '9', 'a', 2, 0, 3, 0, (byte) 0x81, 0, 0,
                (byte) 0xff, 0, 0, 0, (byte) 0xff, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff });
        // Disposal 1, no transparency and a delay of 5 hundredths of a second, which getDelay
        // reports as 50 ms.
        gif.writeBytes(new byte[] { 0x21, (byte) 0xf9, 4, 1 << 2, 5, 0, 0, 0 });
        image(gif, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0);
        // Disposal 2, transparent index 3 and a delay of 20 (200 ms), so the middle pixel of the
        // next image keeps the red beneath it.
        gif.writeBytes(new byte[] { 0x21, (byte) 0xf9, 4, (2 << 2) | 1, 20, 0, 3, 0 });
        image(gif, 1, 1, 3, 0, 1, 3, 1);
        // No extension comes before this image, so its delay is 0 and index 3 draws white;
        // interlace flag 0x40 stores the rows in order 0, 2, 1, so 2, 1, 3 gives blue, white,
        // green from top to bottom.
        image(gif, 0, 1, 3, 0x40, 2, 1, 3);
        gif.write(0x3b);

        GifDecoder decoder = new GifDecoder();
        decoder.read(new ByteArrayInputStream(gif.toByteArray()));
        assertEquals(0, decoder.status);
        assertEquals(3, decoder.getFrameCount());
        assertEquals(50, decoder.getDelay(0));
        assertEquals(200, decoder.getDelay(1));
        assertEquals(0, decoder.getDelay(2));
        assertPixels(decoder.getFrame(0), RED, RED, RED, RED, RED, RED);
        assertPixels(decoder.getFrame(1), RED, GREEN, RED, RED, RED, GREEN);
        // The x=1 column reads 0 after the disposal of frame 1, not the red of background index 0.
        assertPixels(decoder.getFrame(2), BLUE, 0, WHITE, 0, GREEN, 0);
    }

    @Test
    public void streamThatIsNotGifOrEndsTooSoonGivesNonZeroStatus() {
        GifDecoder notGif = new GifDecoder();
        notGif.read(new ByteArrayInputStream("\u0089PNG\r\n\u001a\n0000000".getBytes()));
        assertNotEquals(0, notGif.status);

        GifDecoder cut = new GifDecoder();
        // The header announces a two-entry color table, then the stream ends before the table.
        cut.read(new ByteArrayInputStream(new byte[] { 'G', 'I', 'F', '8', '7', 'a', 2, 0, 2, 0, (byte) 0x80 }));
        assertNotEquals(0, cut.status);
    }

    /** An image descriptor and its data, LZW with code size 2 and a clear code before every two pixels. */
    private static void image(ByteArrayOutputStream gif, int left, int width, int height, int flags, int... pixels) {
        gif.writeBytes(new byte[] { 0x2c, (byte) left, 0, 0, 0, (byte) width, 0, (byte) height, 0, (byte) flags, 2 });
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        // A clear code before each pair keeps the code table below 8 entries, so every code stays
        // 3 bits wide; the extra pass at i == pixels.length emits end code 5.
        for (int i = 0; i <= pixels.length; i++) {
            int[] codes = i == pixels.length ? new int[] { 5 } : i % 2 == 0 ? new int[] { 4, pixels[i] } : new int[] { pixels[i] };
            for (int code : codes) {
                // Codes are packed least significant bit first: six zero pixels give ten codes, 30
                // bits, so four bytes.
                bits |= code << count;
                for (count += 3; count >= 8; count -= 8, bits >>= 8) data.write(bits);
            }
        }
        if (count > 0) data.write(bits);
        // All data goes into one sub-block, so it must stay under 256 bytes.
        gif.write(data.size());
        gif.writeBytes(data.toByteArray());
        gif.write(0);
    }

    private static void assertPixels(Bitmap frame, int... argb) {
        assertEquals(2, frame.getWidth());
        assertEquals(3, frame.getHeight());
        for (int i = 0; i < argb.length; i++) {
            assertEquals("pixel " + i, argb[i], frame.getPixel(i % 2, i / 2));
        }
    }
}
