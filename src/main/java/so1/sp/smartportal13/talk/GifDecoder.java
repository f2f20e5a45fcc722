/*
 * Reads the whole stream into memory, then walks the GIF blocks: a graphic control extension sets
 * disposal, delay and transparency for the next image, and each image is LZW-decoded, drawn onto
 * one shared canvas and copied out as a frame. read must run before the getters, and each call
 * clears earlier frames. An error partway keeps the frames already finished, and read reports
 * STATUS_OK whenever at least one exists.
 */
package so1.sp.smartportal13.talk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes a whole GIF (87a/89a) into full-size frames, each composed over the previous ones as the
 * frame's disposal method says. Data that is not a GIF leaves frames empty.
 */
class GifDecoder {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    static class GifFrame {
        Bitmap image;
        int delay;

        GifFrame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * A Vector, because GifView clears it from the UI thread while its play thread reads it.
     */
    Vector<GifFrame> frames = new Vector<GifFrame>();

    private byte[] data;
    private int pos;
    private int width, height;
    private int[] globalTable;

    // graphic control extension of the next image
    private int disposal, delay, transIndex;
    private boolean transparency;

    public int read(InputStream is) {
        frames.clear();
        if (is == null)
            return STATUS_OPEN_ERROR;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0)
                out.write(buf, 0, n);
            data = out.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        pos = 0;
        try {
            decode();
        } catch (RuntimeException e) {
            // truncated or broken data: keep the frames decoded so far
        }
        data = null;
        return frames.size() > 0 ? STATUS_OK : STATUS_FORMAT_ERROR;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Vector.get throws ArrayIndexOutOfBoundsException for a negative or too large n, which turns
     * into null.
     */
    public Bitmap getFrame(int n) {
        try {
            return frames.get(n).image;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * The delay of frame n in ms, 0 when there is no such frame.
     */
    public int getDelay(int n) {
        try {
            return frames.get(n).delay;
        } catch (ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * Reading past the end throws ArrayIndexOutOfBoundsException, which read catches to end
     * decoding with the frames made so far.
     */
    private int readByte() {
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    /**
     * Always allocates 256 entries whatever size is declared, so an index past the declared
     * colours reads 0 instead of failing.
     */
    private int[] readColorTable(int size) {
        int[] table = new int[256];
        for (int i = 0; i < size; i++)
            table[i] = 0xff000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        return table;
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0)
            pos += size;
    }

    private void decode() {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F')
            return;
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background colour index (disposal 2 clears to transparent)
        readByte(); // pixel aspect ratio
        if (width <= 0 || height <= 0)
            return;
        // The low three bits give the table size as 2 << n: packed 0xF7 declares 2 << 7 = 256
        // colours.
        if ((packed & 0x80) != 0)
            globalTable = readColorTable(2 << (packed & 7));

        // One canvas for all frames, so transparent pixels and the area outside each image keep
        // what earlier frames left there.
        int[] canvas = new int[width * height];
        int[] saved = null;
        int lastDisposal = 0, lx = 0, ly = 0, lw = 0, lh = 0;
        while (pos < data.length) {
            int code = readByte();
            if (code == 0x21) { // extension
                int label = readByte();
                if (label == 0xf9) {
                    readByte(); // block size
                    // Bits 2 to 4 are the disposal method and bit 0 the transparency flag; the
                    // delay is in hundredths of a second, so 5 becomes 50 ms.
                    int p = readByte();
                    disposal = (p >> 2) & 7;
                    transparency = (p & 1) != 0;
                    delay = readShort() * 10;
                    transIndex = readByte();
                }
                // Consumes the rest of this extension's sub-blocks, or all of any other extension.
                skipBlocks();
            } else if (code == 0x2c) { // image
                int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
                int p = readByte();
                boolean interlace = (p & 0x40) != 0;
                int[] table = (p & 0x80) != 0 ? readColorTable(2 << (p & 7)) : globalTable;
                // With neither a local nor a global table there are no colours, so decoding stops.
                if (table == null)
                    return;
                byte[] pixels = new byte[iw * ih];
                int count = decodeImageData(pixels);

                // the previous frame's disposal
                if (lastDisposal == 2) {
                    for (int y = ly; y < Math.min(ly + lh, height); y++)
                        for (int x = lx; x < Math.min(lx + lw, width); x++)
                            canvas[y * width + x] = 0;
                } else if (lastDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // Copied before this image is drawn, so the next image can restore the canvas to
                // it.
                if (disposal == 3)
                    saved = canvas.clone();

                for (int i = 0; i < count; i++) {
                    int idx = pixels[i] & 0xff;
                    if (transparency && idx == transIndex)
                        continue;
                    // Pixel i is at row i / iw, column i % iw: with iw = 10, i = 23 lands at row
                    // 2, x = ix + 3.
                    int row = i / iw, x = ix + i % iw;
                    int y = iy + (interlace ? interlacedRow(row, ih) : row);
                    if (x < width && y < height)
                        canvas[y * width + x] = table[idx];
                }
                frames.add(new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay));

                lastDisposal = disposal;
                lx = ix;
                ly = iy;
                lw = iw;
                lh = ih;
                // Control values hold for one image; an image with no extension of its own gets
                // disposal 0, delay 0 and no transparency.
                disposal = 0;
                delay = 0;
                transparency = false;
            } else { // 0x3b trailer, or anything unknown
                return;
            }
        }
    }

    /**
     * Rows come in four passes: every 8th from 0, every 8th from 4, every 4th from 2, every 2nd
     * from 1.
     */
    private static int interlacedRow(int row, int h) {
        // With h = 10 the passes hold 2, 1, 2 and 5 rows (0 8, then 4, then 2 6, then 1 3 5 7 9),
        // so stored row 2 maps to 4, row 3 to 2 and row 5 to 1.
        int n = (h + 7) / 8;
        if (row < n)
            return row * 8;
        row -= n;
        n = (h + 3) / 8;
        if (row < n)
            return row * 8 + 4;
        row -= n;
        n = (h + 1) / 4;
        if (row < n)
            return row * 4 + 2;
        return (row - n) * 2 + 1;
    }

    /**
     * LZW-decodes the image data sub-blocks into pixels and returns how many pixels were decoded.
     */
    private int decodeImageData(byte[] pixels) {
        // Codes start one bit wider than minSize, and 2^minSize and the next value are the clear
        // and end codes: minSize 8 gives clear 256, end 257, first new entry 258 and 9-bit codes.
        int minSize = readByte();
        if (minSize < 1 || minSize > 11)
            throw new IllegalStateException("bad LZW code size");
        int clear = 1 << minSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;

        int codeSize = minSize + 1, codeMask = (1 << codeSize) - 1, avail = clear + 2;
        int old = -1, first = 0, datum = 0, bits = 0, count = 0;
        boolean done = false;
        int size;
        while ((size = readByte()) > 0) {
            int blockEnd = pos + size;
            while (pos < blockEnd) {
                datum |= readByte() << bits;
                bits += 8;
                // Once done, the remaining bytes are still read, so pos ends after the sub-block
                // terminator.
                while (!done && bits >= codeSize) {
                    int code = datum & codeMask;
                    datum >>= codeSize;
                    bits -= codeSize;
                    if (code == clear) {
                        codeSize = minSize + 1;
                        codeMask = (1 << codeSize) - 1;
                        avail = clear + 2;
                        old = -1;
                        continue;
                    }
                    // Stops at the end code, at a code past the next free entry, or when the first
                    // code after a clear is not a plain colour.
                    if (code == end || code > avail || (old == -1 && code >= clear)) {
                        done = true;
                        break;
                    }
                    if (old == -1) {
                        if (count < pixels.length)
                            pixels[count++] = suffix[code];
                        old = first = code;
                        continue;
                    }
                    int in = code, top = 0;
                    // A code equal to the next free entry is the one being defined now: the
                    // previous string plus its own first byte.
                    if (code == avail) {
                        stack[top++] = (byte) first;
                        code = old;
                    }
                    while (code >= clear) {
                        stack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    first = suffix[code] & 0xff;
                    stack[top++] = (byte) first;
                    // The dictionary stops at 4096 entries and codes at 12 bits; later codes only
                    // use existing entries until a clear.
                    if (avail < 4096) {
                        prefix[avail] = (short) old;
                        suffix[avail] = (byte) first;
                        avail++;
                        // With 9-bit codes, adding entry 511 makes avail 512, and the following
                        // codes are read with 10 bits.
                        if ((avail & codeMask) == 0 && avail < 4096) {
                            codeSize++;
                            codeMask = (1 << codeSize) - 1;
                        }
                    }
                    old = in;
                    while (top > 0 && count < pixels.length)
                        pixels[count++] = stack[--top];
                }
            }
        }
        return count;
    }
}
