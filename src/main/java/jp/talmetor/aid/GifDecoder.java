/*
 * Reads a GIF stream block by block and composes every image onto one full-screen canvas. For each
 * image it keeps a bitmap of the whole canvas together with that image's delay. A graphic control
 * extension sets delay, disposal and transparency fields, and the next image descriptor consumes
 * and resets them. Each image first applies the previous image's disposal. A malformed block or a
 * read past the end gives a nonzero status, and frames decoded before the failure stay available.
 */
package jp.talmetor.aid;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF87a/GIF89a stream into full-size frames of the composed canvas.<br>
 * <br>
 * status は読み込み成功で 0、GIF でない/途中で終わるストリームでは 0 以外
 */
class GifDecoder {
    static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;
    private static final int MAX_CODES = 4096;

    int status = STATUS_OK;

    private InputStream _in;
    private int _width;
    private int _height;
    private int[] _globalColors;
    private int[] _canvas;
    private final List<Bitmap> _frames = new ArrayList<Bitmap>();
    private final List<Integer> _delays = new ArrayList<Integer>();

    // graphic control extension, in force for the next image only
    private int _delay = 0;
    private int _dispose = 0;
    private int _transIndex = -1;

    // what the previous frame asks to be done before the next one is drawn
    private int _lastDispose = 0;
    private int[] _lastRect;
    private int[] _savedCanvas;

    /**
     * 0x2C starts an image, 0x21 an extension, and 0x3B is the trailer that ends the loop; any
     * other byte is a format error.
     */
    int read(InputStream stream) {
        _in = stream;
        try {
            _readHeader();
            boolean done = false;
            while (! done) {
                int code = _read();
                if (code == 0x2C) {
                    _readImage();
                } else if (code == 0x21) {
                    _readExtension();
                } else if (code == 0x3B) {
                    done = true;
                } else {
                    throw new IOException("Unknown block:" + code);
                }
            }
        } catch (IOException e) {
            // The EOFException from _read is an IOException, so a truncated stream ends up here
            // too.
            status = STATUS_FORMAT_ERROR;
        }
        return status;
    }

    int getFrameCount() {
        return _frames.size();
    }

    Bitmap getFrame(int index) {
        return _frames.get(index);
    }

    /** 表示時間 (ms) */
    int getDelay(int index) {
        return _delays.get(index);
    }

    private void _readHeader() throws IOException {
        StringBuilder sig = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sig.append((char) _read());
        }
        if (! sig.toString().equals("GIF87a") && ! sig.toString().equals("GIF89a")) {
            throw new IOException("Not a GIF:" + sig);
        }
        // Sizes are little-endian 16-bit values: a width of 10 arrives as the bytes 0x0A 0x00.
        _width = _readShort();
        _height = _readShort();
        int packed = _read();
        _read(); // background colour index: disposal 2 clears to transparent
        _read(); // pixel aspect ratio
        if (_width <= 0 || _height <= 0) {
            throw new IOException("Empty screen");
        }
        _canvas = new int[_width * _height];
        // Bit 0x80 flags a global colour table, and the low three bits n give 2 << n entries, so n
        // = 7 means 256.
        if ((packed & 0x80) != 0) {
            _globalColors = _readColorTable(2 << (packed & 0x07));
        }
    }

    private int[] _readColorTable(int size) throws IOException {
        // The table always has 256 slots, so any 8-bit index from the pixel data stays inside it;
        // unused slots stay 0, fully transparent.
        int[] table = new int[256];
        for (int i = 0; i < size; i++) {
            int r = _read();
            int g = _read();
            int b = _read();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private void _readExtension() throws IOException {
        int label = _read();
        byte[] data = _readSubBlocks();
        // Only the graphic control extension (0xF9) is kept; any other extension is read through
        // its sub-blocks and dropped.
        if (label == 0xF9 && data.length >= 4) {
            int packed = data[0] & 0xff;
            // Packed 0x09 gives disposal (9 >> 2) & 7 = 2 and sets the transparency flag in bit 0.
            _dispose = (packed >> 2) & 0x07;
            // The delay is in hundredths of a second, so the bytes 0x32 0x00 give 50, which is
            // stored as 500 ms.
            _delay = ((data[1] & 0xff) | ((data[2] & 0xff) << 8)) * 10;
            _transIndex = (packed & 0x01) != 0 ? (data[3] & 0xff) : -1;
        }
    }

    private void _readImage() throws IOException {
        int ix = _readShort();
        int iy = _readShort();
        int iw = _readShort();
        int ih = _readShort();
        int packed = _read();
        // 0x80 marks a local colour table that replaces the global one for this image only.
        boolean interlaced = (packed & 0x40) != 0;
        int[] colors = _globalColors;
        if ((packed & 0x80) != 0) {
            colors = _readColorTable(2 << (packed & 0x07));
        }
        if (colors == null) {
            throw new IOException("No colour table");
        }
        // The pixels are decoded before the canvas is touched. Then the previous image's disposal
        // runs: 2 clears its rectangle to 0, fully transparent, and 3 puts back the canvas saved
        // before that image was drawn.
        byte[] pixels = _decodeLzw(iw * ih);

        // the previous frame's disposal
        if (_lastDispose == 2) {
            _fillRect(_lastRect, 0);
        } else if (_lastDispose == 3 && _savedCanvas != null) {
            _canvas = _savedCanvas;
        }
        // The copy is taken before this image is drawn, so a later disposal of 3 removes the image
        // again.
        if (_dispose == 3) {
            _savedCanvas = _canvas.clone();
        }

        int row = 0;
        int pass = 0;
        int step = interlaced ? 8 : 1;
        for (int i = 0; i < ih; i++) {
            int y = iy + row;
            if (y < _height) {
                // Columns past the screen are skipped, and an index equal to the transparent index
                // leaves the canvas pixel as it was.
                for (int j = 0; j < iw && ix + j < _width; j++) {
                    int index = pixels[i * iw + j] & 0xff;
                    if (index != _transIndex) {
                        _canvas[y * _width + ix + j] = colors[index];
                    }
                }
            }
            row += step;
            // interlace passes: rows 0,8,.. then 4,12,.. then 2,6,.. then 1,3,..
            while (interlaced && row >= ih && pass < 3) {
                // With ih = 4 the rows come out as 0, 2, 1, 3; the loop passes straight over any
                // pass whose first row lies beyond the height.
                pass++;
                row = 8 >> pass;
                step = row * 2;
            }
        }

        _frames.add(Bitmap.createBitmap(_canvas, _width, _height, Bitmap.Config.ARGB_8888));
        _delays.add(_delay);
        // Disposal is carried over for the next image, while delay and transparency reset because
        // they apply to one image only.
        _lastDispose = _dispose;
        _lastRect = new int[] { ix, iy, iw, ih };
        _delay = 0;
        _dispose = 0;
        _transIndex = -1;
    }

    private void _fillRect(int[] rect, int color) {
        for (int y = rect[1]; y < rect[1] + rect[3] && y < _height; y++) {
            for (int x = rect[0]; x < rect[0] + rect[2] && x < _width; x++) {
                _canvas[y * _width + x] = color;
            }
        }
    }

    /**
     * LZW データを色番号の列に展開する. 足りない分は 0 のまま
     */
    private byte[] _decodeLzw(int pixelCount) throws IOException {
        // With a minimum code size of 2, clear is 4, end is 5, new codes start at 6, and codes are
        // first read 3 bits wide.
        int minCodeSize = _read();
        byte[] data = _readSubBlocks();
        byte[] pixels = new byte[pixelCount];
        if (minCodeSize < 1 || minCodeSize > 11) {
            throw new IOException("Bad code size:" + minCodeSize);
        }
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int pos = 0;
        int out = 0;
        while (out < pixelCount) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return pixels;
                }
                // Codes are packed least significant bit first, so each new byte goes above the
                // bits still held.
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;

            // A clear resets the width and the table, so the next code must be a root colour.
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // Only codes already in the table, or the one about to be defined, may appear; right
            // after a clear only roots are valid.
            if (code > available || (old == -1 && code > clear)) {
                throw new IOException("Bad code:" + code);
            }
            if (old == -1) {
                pixels[out++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int thisCode = code;
            int top = 0;
            if (code == available) {
                // the code being defined: the previous string and its own first colour
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root below clear, pushing suffixes so the string
            // sits reversed on the stack.
            while (code > end) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // The new entry is the previous string plus this string's first colour. The width
            // grows when the next free code needs another bit, up to 12. At 4096 entries the table
            // stops growing until a clear.
            if (available < MAX_CODES) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                if (available == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = thisCode;
            // Output stops at pixelCount even when the last string is longer.
            while (top > 0 && out < pixelCount) {
                pixels[out++] = stack[--top];
            }
        }
        return pixels;
    }

    private byte[] _readSubBlocks() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int size;
        // A size byte of 0 ends the chain of sub-blocks.
        while ((size = _read()) > 0) {
            for (int i = 0; i < size; i++) {
                data.write(_read());
            }
        }
        return data.toByteArray();
    }

    /**
     * The low byte comes first.
     */
    private int _readShort() throws IOException {
        return _read() | (_read() << 8);
    }

    private int _read() throws IOException {
        int b = _in.read();
        if (b < 0) {
            throw new EOFException("GIF stream ended too soon");
        }
        return b;
    }
}
