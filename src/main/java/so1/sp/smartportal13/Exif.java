/*
 * Turns a picture's Exif orientation into clockwise degrees (0, 90, 180 or 270). It can read the
 * value through Android's ExifInterface or by walking a JPEG byte array. The byte walker steps
 * through the marker segments to the APP1 Exif segment, reads the TIFF byte order, then scans the
 * first image directory for the orientation entry, decoding numbers with pack. Every path returns
 * 0 when data is missing or unsupported.
 */
package so1.sp.smartportal13;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class Exif {
    // Returns the degrees in clockwise. Values are 0, 90, 180, or 270.
    public static int getOrientation(String filePath) {
        // Stays 0 if the file can't be read (the IOException is only printed) or if the tag is not
        // one of the three rotations.
        int orientation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:   orientation = 90;  break;
                case ExifInterface.ORIENTATION_ROTATE_180:  orientation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:  orientation = 270; break;
            }
        } catch (IOException e) {e.printStackTrace();}
        return orientation;
    }

    public static int getOrientation(ExifInterface exifInterface) {
        int orientation = 0;

        int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:   orientation = 90;  break;
            case ExifInterface.ORIENTATION_ROTATE_180:  orientation = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270:  orientation = 270; break;
        }
        return orientation;
    }

    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        // ISO/IEC 10918-1:1993(E)
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // offset has not moved, so this 0xFF becomes the lead byte of the next pass.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e("SmartPortal", "Exif, Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8 &&
                    pack(jpeg, offset + 2, 4, false) == 0x45786966 &&
                    pack(jpeg, offset + 6, 2, false) == 0) {
                // Steps over the two length bytes and the six identifier bytes, leaving offset at
                // the TIFF header and length as its size.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // JEITA CP-3451 Exif Version 2.2
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e("SmartPortal", "Exif, Invalid byte order");
                return 0;
            }
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e("SmartPortal", "Exif, Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Entries are 12 bytes each: tag, type and count, then the value at +8.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            return 0;
                        case 3:
                            return 180;
                        case 6:
                            return 90;
                        case 8:
                            return 270;
                    }
                    Log.i("SmartPortal", "Exif, Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        Log.i("SmartPortal", "Exif, Orientation not found");
        return 0;
    }

    /**
     * Assembles an int from length bytes, most significant byte first. For bytes 12 34, big-endian
     * reads forward to give 0x1234, while little-endian starts at the last byte and walks back to
     * give 0x3412.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }
}
