/*
 * Checks that Crc16Util.getData turns hex strings into bytes and appends a two-byte CRC.
 */
package com.prinovo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Crc16UtilTest {

    @Test
    public void appendsModbusCrcLowByteFirst() {
        byte[] frame = Crc16Util.getData("A5", "A0", "00", "00", "64");
        assertEquals("a5 a0 00 00 64 4b f2 ", Crc16Util.byteTo16String(frame));
    }
}
