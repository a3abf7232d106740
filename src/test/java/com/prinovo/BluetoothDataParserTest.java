/*
 * Checks BluetoothDataParser, which turns raw scale bytes into a WeightData by trying several
 * frame formats in turn: a float frame framed by 0xAA and 0x55, a short frame opened by 0xBB, a
 * 10-byte frame with an additive checksum, and text as key:value pairs or JSON. Input that no
 * format accepts, or whose weight is out of range, gives an empty reading instead of an error. The
 * command frames built for the scale and the hex, time, gross, zero and stable helpers are checked
 * too.
 */
package com.prinovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinovo.BluetoothDataParser.CommandType;
import com.prinovo.BluetoothDataParser.WeightData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDataParserTest {

    /**
     * Ints let frames be written as 0xAA and the like; values over 127 wrap to negative bytes in
     * the cast.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /**
     * Text goes in as its US-ASCII bytes, through the same entry point binary frames use.
     */
    private static WeightData parse(String text) {
        return BluetoothDataParser.parseWeightData(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void floatFrameIsParsedAndCopiedIntoWeight() {
        // net 1.0 and tare 0.5 as little-endian floats, status stable + zero
        WeightData data = BluetoothDataParser.parseWeightData(
                bytes(0xAA, 0x00, 0x00, 0x00, 0x80, 0x3F, 0x00, 0x00, 0x00, 0x3F, 0x05, 0x00, 0x55));
        assertEquals(1.0, data.netWeight, 1e-9);
        assertEquals(0.5, data.tareWeight, 1e-9);
        assertTrue(data.stabled && data.zeroFlag && !data.netFlag);

        // toJinanWeight carries both weights and all three flags over unchanged.
        Weight weight = data.toJinanWeight();
        assertEquals(1.0, weight.netWeight, 1e-9);
        assertEquals(0.5, weight.tareWeight, 1e-9);
        assertTrue(weight.stabled && weight.zeroFlag && !weight.netFlag);
    }

    @Test
    public void binaryFramesOfTheOtherFormats() {
        WeightData shortFrame = BluetoothDataParser.parseWeightData(bytes(0xBB, 0x00, 0x04, 0xD2, 0x00, 0x7B, 0x02, 0x00));
        // 0x04D2 = 1234 and 0x007B = 123 are read in thousandths; status 0x02 sets netFlag and not
        // stabled.
        assertEquals(1.234, shortFrame.netWeight, 1e-9);
        assertEquals(0.123, shortFrame.tareWeight, 1e-9);
        assertTrue(shortFrame.netFlag && !shortFrame.stabled);

        WeightData checked = BluetoothDataParser.parseWeightData(
                bytes(0x00, 0x00, 0x30, 0x39, 0x00, 0x00, 0x00, 0x64, 0x01, 0xCE));
        // 0x3039 = 12345 and 0x64 = 100 are read in hundredths; the last byte 0xCE = 206 is 0x30 +
        // 0x39 + 0x64 + 0x01.
        assertEquals(123.45, checked.netWeight, 1e-9);
        assertEquals(1.0, checked.tareWeight, 1e-9);
        assertTrue(checked.stabled);

        WeightData badChecksum = BluetoothDataParser.parseWeightData(
                bytes(0x00, 0x00, 0x30, 0x39, 0x00, 0x00, 0x00, 0x64, 0x01, 0xCF));
        // A checksum one too high refuses the frame, leaving a zero reading.
        assertEquals(0.0, badChecksum.netWeight, 0);
    }

    @Test
    public void textFormats() {
        WeightData plain = parse("NW:1.5,TW:0.2,S:1,N:0,Z:1");
        assertEquals(1.5, plain.netWeight, 1e-9);
        assertEquals(0.2, plain.tareWeight, 1e-9);
        assertTrue(plain.stabled && plain.zeroFlag && !plain.netFlag);

        // JSON values may be numbers, numeric strings or booleans; zeroFlag is absent and stays
        // false.
        WeightData json = parse("{\"netWeight\":2.5,\"tareWeight\":\"0.1\",\"netFlag\":true,\"stabled\":1}");
        assertEquals(2.5, json.netWeight, 1e-9);
        assertEquals(0.1, json.tareWeight, 1e-9);
        assertTrue(json.netFlag && json.stabled && !json.zeroFlag);
    }

    @Test
    public void unusableInputGivesAnEmptyReading() {
        // 600 kg as a float frame is out of range, and no later format accepts those bytes
        WeightData tooHeavy = BluetoothDataParser.parseWeightData(
                bytes(0xAA, 0x00, 0x00, 0x00, 0x16, 0x44, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x55));
        assertEquals(0.0, tooHeavy.netWeight, 0);
        assertFalse(tooHeavy.stabled);

        // A single byte fits no format; the empty reading still has unit kg and a positive
        // timestamp.
        WeightData tooShort = BluetoothDataParser.parseWeightData(bytes(0xAA));
        assertEquals(0.0, tooShort.netWeight, 0);
        assertEquals("kg", tooShort.unit);
        assertTrue(tooShort.timestamp > 0);
    }

    @Test
    public void outOfRangeReadingFallsThroughToTheNextFormat() {
        // Its tenth byte is the sum of the first nine, so the 10-byte format accepts the
        // checksum and reads a weight far over 500 kg; the text format then gives the reading.
        WeightData data = parse("TW:99.9990,NW:1.5");
        assertEquals(1.5, data.netWeight, 1e-9);
        assertEquals(99.999, data.tareWeight, 1e-9);
    }

    @Test
    public void weightCommands() {
        // TARE carries its weight as a little-endian float between the command byte and 0x55: 1.0
        // is 00 00 80 3F.
        assertArrayEquals(bytes(0xAA, 0x10, 0x00, 0x00, 0x80, 0x3F, 0x55),
                BluetoothDataParser.buildWeightCommand(CommandType.TARE, 1.0));
        assertArrayEquals(bytes(0xAA, 0x11, 0x55), BluetoothDataParser.buildWeightCommand(CommandType.ZERO, 0));
        assertArrayEquals(bytes(0xAA, 0x01, 0x55), BluetoothDataParser.buildWeightCommand(CommandType.GET_WEIGHT, 0));
        // SET_UNIT adds the unit as one byte, while ZERO and GET_WEIGHT write no value for their 0
        // argument.
        assertArrayEquals(bytes(0xAA, 0x12, 0x00, 0x55), BluetoothDataParser.buildWeightCommand(CommandType.SET_UNIT, 0));
    }

    @Test
    public void helpers() {
        // Hex is upper case with single spaces; the second argument limits how many bytes are
        // shown.
        assertEquals("0A FF", BluetoothDataParser.bytesToHex(bytes(0x0A, 0xFF)));
        assertEquals("0A", BluetoothDataParser.bytesToHex(bytes(0x0A, 0xFF), 1));
        assertEquals("", BluetoothDataParser.bytesToHex(null));

        TimeZone zone = TimeZone.getDefault();
        // formatTime uses the default time zone, so UTC is pinned and the old zone restored even
        // on failure; 61 000 ms is one minute and one second after the epoch.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("1970-01-01 00:01:01", BluetoothDataParser.formatTime(61_000));
        } finally {
            TimeZone.setDefault(zone);
        }

        WeightData data = new WeightData();
        data.netWeight = 1.25;
        data.tareWeight = 0.5;
        data.stabled = true;
        // Gross is net plus tare: 1.25 + 0.5 = 1.75.
        assertEquals(1.75, BluetoothDataParser.getGrossWeight(data), 1e-9);
        assertTrue(BluetoothDataParser.isStableWeight(data));
        data.netWeight = 0.0005;
        assertTrue(BluetoothDataParser.isZeroWeight(data));
        // A net of 0.0005 counts as zero, and a zero reading is not stable even with stabled set.
        assertFalse(BluetoothDataParser.isStableWeight(data));
    }
}
