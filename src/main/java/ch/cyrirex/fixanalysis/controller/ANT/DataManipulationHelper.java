package ch.cyrirex.fixanalysis.controller.ANT;

import java.nio.charset.StandardCharsets;

/**
 * Converts the raw bytes received from a FixLogger into values.
 * Numbers are unsigned and little-endian.
 */
class DataManipulationHelper {

    /**
     * @param bytes ASCII characters, possibly padded with NUL
     * @return the characters up to the first NUL
     */
    static String byteCharsToString(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.US_ASCII);
    }

    /**
     * @param bytes bytes to show
     * @return two upper-case hex digits a byte
     */
    static String byteToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    static int unsigned1ByteToInt(byte[] bytes) {
        return bytes[0] & 0xFF;
    }

    static int unsigned2ByteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    /**
     * @param bytes four bytes, little-endian
     * @return the value; above Integer.MAX_VALUE it wraps into the negative numbers
     */
    static int unsigned4ByteToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }
}
