/*
 * Appends a two-byte CRC-16 to a frame, using the Modbus parameters (start 0xFFFF, reflected
 * polynomial 0xA001) with the low byte first. It also renders bytes as lowercase, space-separated
 * hex. A frame can be passed as raw bytes or as hex strings, one string per byte.
 */
package com.prinovo;

public class Crc16Util {

    public static byte[] getData(String... values) {
        byte[] data = new byte[0];

        for (int i = 0; i < values.length; i++) {
            // Each string is parsed as hex and cast to a byte: "1A" gives 0x1A, values above FF
            // keep only their low byte, and non-hex text throws NumberFormatException.
            byte d = (byte) Integer.parseInt(values[i], 16);
            byte[] tmp = new byte[data.length + 1];

            System.arraycopy(data, 0, tmp, 0, data.length);
            tmp[data.length] = d;
            data = tmp;
        }

        return getData(data);
    }

    public static byte[] getData(byte[] bytes) {
        byte[] data = getCrc16(bytes);
        byte[] tmp = new byte[bytes.length + data.length];

        System.arraycopy(bytes, 0, tmp, 0, bytes.length);
        System.arraycopy(data, 0, tmp, bytes.length, data.length);

        return tmp;
    }

    private static byte[] getCrc16(byte[] bytes) {
        int CRC = 0x0000ffff;
        int POLYNOMIAL = 0x0000a001;

        int i, j;
        for (i = 0; i < bytes.length; i++) {
            // Each input byte is XORed into the low eight bits, then eight right shifts fold in
            // 0xA001 whenever the bit shifted out is 1.
            CRC ^= (bytes[i] & 0x000000ff);
            for (j = 0; j < 8; j++) {
                if ((CRC & 0x00000001) > 0) {
                    CRC >>= 1;
                    CRC ^= POLYNOMIAL;

                } else {
                    CRC >>= 1;
                }
            }
        }

        return intToBytes(CRC);
    }

    private static byte[] intToBytes(int value
    ) {
        byte[] src = new byte[2];
        // The low byte comes first, so a CRC of 0xC0A1 is appended as A1 C0.
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    public static String byteTo16String(byte[] data
    ) {
        StringBuffer sb = new StringBuffer();
        for (byte b : data) {
            sb.append(byteTo16String(b));
        }
        return sb.toString();
    }

    public static String byteTo16String(byte b
    ) {
        StringBuffer sb = new StringBuffer();
        // Negative bytes are raised by 256, so -86 becomes "aa "; each result has two digits and a
        // trailing space.
        if (b < 0) {
            sb.append(Integer.toString(256 + b, 16) + " ");
        } else if (b == 0) {
            sb.append("00 ");
        } else if (b > 0 && b <= 15) {
            sb.append("0" + Integer.toString(b, 16) + " ");
        } else if (b > 15) {
            sb.append(Integer.toString(b, 16) + " ");
        }
        return sb.toString();
    }
}
