/*
 * Turns raw bytes from a Bluetooth scale into WeightData by trying three layouts in turn: first a
 * binary frame with an 0xAA or 0xBB header, then a headerless big-endian frame with a checksum,
 * then text in NW/TW or brace form. It accepts the first result whose net and tare weights lie
 * between 0 and 500. It also builds the outgoing command frames, formats bytes as hex for logging,
 * and offers small helpers for gross, zero and stable checks. Every method is static and keeps no
 * state between calls, and each parse returns a new object.
 */
package com.prinovo;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 蓝牙通信协议解析工具类
 * 用于处理电子秤与Android设备的蓝牙通信数据解析
 */
public class BluetoothDataParser {

    private static final String TAG = "BluetoothDataParser";

    // 常用协议常量
    private static final byte PROTOCOL_HEADER_1 = (byte) 0xAA;
    /**
     * The header and footer bytes mark protocol 1 on input and also start and end every command
     * the build methods produce.
     */
    private static final byte PROTOCOL_FOOTER = (byte) 0x55;

    /**
     * 重量数据实体类
     */
    public static class WeightData {
        /**
         * Every parser gives net and tare in kilograms: binary values are divided by 1000 or 100,
         * and text values are taken as written.
         */
        public double netWeight;      // 净重
        public double tareWeight;     // 皮重
        public boolean stabled;       // 稳定标志
        public boolean netFlag;       // 净重标志
        public boolean zeroFlag;      // 归零标志
        /**
         * No method here changes this value, so the formatted output and the unit always say kg.
         */
        public String unit = "kg";    // 单位
        /**
         * Only the fallback object made in parseWeightData sets this field; objects returned by
         * the three sub-parsers keep 0.
         */
        public long timestamp;        // 时间戳

        @Override
        public String toString() {
            // Three decimals in the kg unit; the decimal separator follows the default locale
            // because no locale is passed.
            return String.format("净重: %.3f%s, 皮重: %.3f%s, 稳定: %s, 净重标志: %s, 归零标志: %s",
                    netWeight, unit, tareWeight, unit, stabled, netFlag, zeroFlag);
        }

        /**
         * 转换为Weight对象
         */
        public Weight toJinanWeight() {
            // Copies the five weight and flag fields; unit and timestamp have no matching field in
            // Weight and are dropped.
            Weight weight = new Weight();
            weight.netWeight = netWeight;
            weight.tareWeight = tareWeight;
            weight.stabled = stabled;
            weight.netFlag = netFlag;
            weight.zeroFlag = zeroFlag;
            return weight;
        }
    }

    /**
     * 设备信息实体类
     */
    public static class DeviceInfo {
        public String deviceName;     // 设备名称
        public String deviceAddress;  // 设备地址
        public String firmwareVersion; // 固件版本
        public String serialNumber;   // 序列号
        public int batteryLevel;      // 电池电量
    }

    /**
     * 命令类型枚举
     */
    public enum CommandType {
        TARE,           // 去皮
        ZERO,           // 归零
        GET_WEIGHT,     // 获取重量
        SET_UNIT        // 设置单位
    }

    /**
     * 重量数据解析入口
     * @param rawData 原始蓝牙接收到的数据
     * @return 解析后的重量数据对象
     */
    public static WeightData parseWeightData(byte[] rawData) {
        // This object is returned as it is when no format matches, so callers get zeros and false
        // flags with the current time rather than null.
        WeightData weightData = new WeightData();
        weightData.timestamp = System.currentTimeMillis();
        
        // Fewer than 2 bytes is rejected here, before any format is tried, including the string
        // parser.
        if (rawData == null || rawData.length < 2) {
            Log.w(TAG, "数据长度不足，无法解析");
            return weightData;
        }

        // The order matters: a buffer that starts with 0xAA or 0xBB is tried as a framed binary
        // first. Only if that fails is the same buffer read as a headerless frame, so any buffer
        // of 10 or more bytes whose checksum happens to match can still be taken by the custom
        // layout.
        try {
            // 1. 常用协议: [0xAA][1字节][净重4字节][皮重4字节][状态1字节]...[0x55] 或 [0xBB][1字节][净重2字节][皮重2字节][状态1字节]...
            WeightData result1 = parseCommonProtocol(rawData);
            // A parse that yields weights outside the 0 to 500 range is dropped here, and control
            // moves on to the next format.
            if (result1 != null && isDataValid(result1)) {
                return result1;
            }

            // 2. 自定义协议: [净重4字节][皮重4字节][状态1字节][校验1字节]
            WeightData result2 = parseCustomProtocol(rawData);
            if (result2 != null && isDataValid(result2)) {
                return result2;
            }

            // 3. 协议3: 字符串格式数据
            String strData = new String(rawData);
            // The text was decoded just above with the platform default charset.
            WeightData result3 = parseStringFormat(strData);
            if (result3 != null && isDataValid(result3)) {
                return result3;
            }

            // 4. 如果以上协议都解析失败，记录日志
            Log.w(TAG, "无法解析的数据格式，原始数据: " + bytesToHex(rawData));

        } catch (Exception e) {
            // The sub-parsers catch their own exceptions, so this mainly guards the string
            // decoding; either way the zeroed fallback object is returned.
            Log.e(TAG, "解析重量数据失败", e);
        }

        return weightData;
    }

    /**
     * 常用协议解析
     */
    private static WeightData parseCommonProtocol(byte[] data) {
        // Returns null when neither header test passes, which tells the caller to try the next
        // format.
        WeightData result = new WeightData();
        
        // 协议1: [0xAA][1字节][净重4字节][皮重4字节][状态1字节]...[0x55]，至少13字节
        if (data.length >= 13 && data[0] == PROTOCOL_HEADER_1 && data[data.length - 1] == PROTOCOL_FOOTER) {
            // Byte 1 and every byte from 11 up to the footer are skipped; the 13-byte minimum
            // keeps offsets 2 to 10 inside the array.
            try {
                // 解析净重（4字节float，小端序）
                ByteBuffer netWeightBuffer = ByteBuffer.wrap(data, 2, 4);
                netWeightBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Reads from offset 2 in little-endian order: bytes 00 00 80 3F give 1.0f, which
                // is then stored widened to double.
                result.netWeight = netWeightBuffer.getFloat();

                // 解析皮重（4字节float，小端序）
                ByteBuffer tareWeightBuffer = ByteBuffer.wrap(data, 6, 4);
                tareWeightBuffer.order(ByteOrder.LITTLE_ENDIAN);
                result.tareWeight = tareWeightBuffer.getFloat();

                // 解析状态（1字节）
                byte statusByte = data[10];
                // Bit 0 means stable, bit 1 net and bit 2 zero. For example, status 0x05 sets
                // stable and zero and leaves net clear; all three binary layouts use these same
                // bits.
                result.stabled = (statusByte & 0x01) != 0;
                result.netFlag = (statusByte & 0x02) != 0;
                result.zeroFlag = (statusByte & 0x04) != 0;

                Log.d(TAG, "解析成功（协议1）: " + result.toString());
                return result;

            } catch (Exception e) {
                Log.e(TAG, "解析协议1失败", e);
            }
        }

        // 协议2: [0xBB][1字节][净重2字节][皮重2字节][状态1字节]...，至少8字节
        if (data.length >= 8 && data[0] == (byte) 0xBB) {
            // Only bytes 0 to 6 are read; byte 1 and everything after byte 6 are ignored, and no
            // footer is needed.
            try {
                // 净重（2字节，大端序，需要除以1000转换为kg）
                int netWeightInt = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // Unsigned 16 bits read big-endian: bytes 04 D2 give 1234, and so 1.234; the
                // largest reading, FF FF, is 65.535.
                result.netWeight = netWeightInt / 1000.0;

                // 皮重（2字节，大端序）
                int tareWeightInt = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
                result.tareWeight = tareWeightInt / 1000.0;

                // 状态
                byte statusByte = data[6];
                result.stabled = (statusByte & 0x01) != 0;
                result.netFlag = (statusByte & 0x02) != 0;
                result.zeroFlag = (statusByte & 0x04) != 0;

                Log.d(TAG, "解析成功（协议2）: " + result.toString());
                return result;

            } catch (Exception e) {
                Log.e(TAG, "解析协议2失败", e);
            }
        }

        return null;
    }

    /**
     * 自定义协议解析
     */
    private static WeightData parseCustomProtocol(byte[] data) {
        // With no header, any buffer of 10 or more bytes qualifies. The checksum is the only gate,
        // and bytes past index 9 are ignored.
        WeightData result = new WeightData();
        
        // 自定义协议: [净重4字节][皮重4字节][状态1字节][校验1字节]
        if (data.length >= 10) {
            try {
                // 净重（4字节，大端序，需要除以100转换为kg）
                int netWeightInt = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | 
                                  ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                // Read as a signed 32-bit value: 00 00 27 10 is 10000, and so 100.0. If the top
                // bit is set the value is negative, and isDataValid then rejects it.
                result.netWeight = netWeightInt / 100.0;

                // 皮重（4字节，大端序）
                int tareWeightInt = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16) | 
                                   ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
                result.tareWeight = tareWeightInt / 100.0;

                // 状态
                byte statusByte = data[8];
                result.stabled = (statusByte & 0x01) != 0;
                result.netFlag = (statusByte & 0x02) != 0;
                result.zeroFlag = (statusByte & 0x04) != 0;

                // 校验（简单校验和）
                byte checksum = data[9];
                // The sum of bytes 0 to 8, cut to one byte, must equal byte 9. For example, bytes
                // summing to 0x1A3 need a checksum of 0xA3.
                if (calculateChecksum(data, 0, 9) == checksum) {
                    Log.d(TAG, "解析成功（自定义协议）: " + result.toString());
                    return result;
                } else {
                    // On a mismatch control falls through to the final return null.
                    Log.w(TAG, "校验失败");
                }

            } catch (Exception e) {
                Log.e(TAG, "解析自定义协议失败", e);
            }
        }

        return null;
    }

    /**
     * 字符串格式解析
     */
    private static WeightData parseStringFormat(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        
        WeightData result = new WeightData();
        
        try {
            // 检查是否是 NW/TW 简化格式
            if (data.contains("NW:") && data.contains("TW:")) {
                // 简化格式: "NW:1.234,TW:0.123,S:1,N:1,Z:0"
                String[] parts = data.split(",");
                
                // Fields may come in any order and unknown ones are skipped, but each part must
                // start exactly with its key, so a space after a comma hides the field. If any
                // value fails Double.parseDouble, such as an empty "TW:", control jumps to the
                // catch and the whole string yields null.
                for (String part : parts) {
                    if (part.startsWith("NW:")) {
                        result.netWeight = Double.parseDouble(part.substring(3));
                    } else if (part.startsWith("TW:")) {
                        result.tareWeight = Double.parseDouble(part.substring(3));
                    } else if (part.startsWith("S:")) {
                        // Only the exact text "1" counts as true; "true" or "1 " count as false.
                        result.stabled = "1".equals(part.substring(2));
                    } else if (part.startsWith("N:")) {
                        result.netFlag = "1".equals(part.substring(2));
                    } else if (part.startsWith("Z:")) {
                        result.zeroFlag = "1".equals(part.substring(2));
                    }
                }
                
                // Fields that are absent keep their defaults, so a string with only NW and TW
                // still passes, with all flags false.
                return result;
            }
            
            // 检查是否是 JSON 格式的简单版本
            if (data.startsWith("{") && data.endsWith("}")) {
                // All braces are stripped and the rest is split on commas and colons; a pair whose
                // value holds a colon splits into more than two pieces and is skipped by the
                // length check below.
                data = data.replace("{", "").replace("}", "");
                String[] parts = data.split(",");
                
                for (String part : parts) {
                    String[] keyValue = part.split(":");
                    if (keyValue.length == 2) {
                        String key = keyValue[0].trim().replace("\"", "");
                        String value = keyValue[1].trim().replace("\"", "");
                        
                        // Key matching is case-sensitive after quotes are removed, and unknown
                        // keys are ignored; flags accept "true" in any case, or "1".
                        switch (key) {
                            case "netWeight":
                                result.netWeight = Double.parseDouble(value);
                                break;
                            case "tareWeight":
                                result.tareWeight = Double.parseDouble(value);
                                break;
                            case "stabled":
                                result.stabled = "true".equalsIgnoreCase(value) || "1".equals(value);
                                break;
                            case "netFlag":
                                result.netFlag = "true".equalsIgnoreCase(value) || "1".equals(value);
                                break;
                            case "zeroFlag":
                                result.zeroFlag = "true".equalsIgnoreCase(value) || "1".equals(value);
                                break;
                        }
                    }
                }
                
                // Returned even when no key matched, which gives a zero reading that passes
                // validation.
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "解析字符串格式失败", e);
        }

        // Text that is neither in NW/TW form nor wrapped in braces yields null.
        return null;
    }

    /**
     * 计算简单校验和
     */
    private static byte calculateChecksum(byte[] data, int start, int length) {
        // Addition is done in byte arithmetic, so the sum wraps modulo 256; the only caller passes
        // start 0 and length 9.
        byte checksum = 0;
        for (int i = start; i < start + length; i++) {
            checksum += data[i];
        }
        return checksum;
    }

    /**
     * 验证数据是否有效
     */
    private static boolean isDataValid(WeightData data) {
        // 检查重量是否在合理范围内
        if (data.netWeight < 0 || data.netWeight > 500) { // 最大500kg
            // Both limits are inclusive, so 0 and 500 pass while -0.01 and 500.01 fail; the same
            // range applies to tare below.
            return false;
        }
        if (data.tareWeight < 0 || data.tareWeight > 500) {
            return false;
        }
        return true;
    }

    /**
     * 构建控制命令
     * @param commandType 命令类型
     * @param value 命令参数值
     * @return 要发送的命令字节数组
     */
    public static byte[] buildWeightCommand(CommandType commandType, double value) {
        // Only TARE uses value; SET_UNIT always asks for kg, and ZERO and GET_WEIGHT send fixed
        // three-byte frames.
        switch (commandType) {
            case TARE:
                return buildTareCommand(value);
            case ZERO:
                return buildZeroCommand();
            case GET_WEIGHT:
                return buildGetWeightCommand();
            case SET_UNIT:
                return buildSetUnitCommand("kg");
            default:
                return new byte[0];
        }
    }

    /**
     * 构建设置皮重命令
     */
    private static byte[] buildTareCommand(double value) {
        // 示例: [0xAA][0x10][皮重4字节][0x55]
        ByteBuffer buffer = ByteBuffer.allocate(7);
        // Little-endian order affects only the float. The frame is 1+1+4+1 = 7 bytes, so value 1.0
        // gives AA 10 00 00 80 3F 55.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(PROTOCOL_HEADER_1);
        buffer.put((byte) 0x10);  // 命令码
        // Narrowing to float keeps about seven significant digits of the tare value.
        buffer.putFloat((float) value);
        buffer.put(PROTOCOL_FOOTER);
        // The buffer is filled exactly, so the backing array is the complete frame.
        return buffer.array();
    }

    /**
     * 构建归零命令
     */
    private static byte[] buildZeroCommand() {
        // 示例: [0xAA][0x11][0x55]
        return new byte[] {PROTOCOL_HEADER_1, (byte) 0x11, PROTOCOL_FOOTER};
    }

    /**
     * 构建获取重量命令
     */
    private static byte[] buildGetWeightCommand() {
        // 示例: [0xAA][0x01][0x55]
        return new byte[] {PROTOCOL_HEADER_1, (byte) 0x01, PROTOCOL_FOOTER};
    }

    /**
     * 构建设置单位命令
     */
    private static byte[] buildSetUnitCommand(String unit) {
        // 示例: [0xAA][0x12][单位码][0x55]
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(PROTOCOL_HEADER_1);
        buffer.put((byte) 0x12);  // 命令码
        
        // Any unit other than g or lb, including kg, sends code 0x00, which gives the frame AA 12
        // 00 55. A null unit throws at equals.
        byte unitCode = 0x00;
        if (unit.equals("kg")) unitCode = 0x00;
        else if (unit.equals("g")) unitCode = 0x01;
        else if (unit.equals("lb")) unitCode = 0x02;
        
        buffer.put(unitCode);
        buffer.put(PROTOCOL_FOOTER);
        return buffer.array();
    }

    /**
     * 字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // A null array gives an empty string. Each byte becomes two uppercase digits, with
        // negatives shown unsigned, and bytes are joined by single spaces, so {0xAA, 0x05} gives
        // "AA 05".
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }

    /**
     * 字节数组转换为十六进制字符串（指定长度）
     * @param bytes 字节数组
     * @param length 要转换的长度
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes, int length) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of length and the array size, so a length past the end formats the
        // whole array, and zero or less gives an empty string.
        for (int i = 0; i < length && i < bytes.length; i++) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.toString().trim();
    }

    /**
     * 格式化时间戳
     * @param timestamp 时间戳
     * @return 格式化的时间字符串
     */
    public static String formatTime(long timestamp) {
        // Uses the device's default time zone and locale; a new formatter per call means no
        // formatter instance is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * 获取当前重量（毛重 = 净重 + 皮重）
     */
    public static double getGrossWeight(WeightData weightData) {
        // The sum of the two stored values: net 1.234 plus tare 0.123 gives 1.357.
        return weightData.netWeight + weightData.tareWeight;
    }

    /**
     * 判断是否为零重量
     */
    public static boolean isZeroWeight(WeightData weightData) {
        // Negative net values also count as zero; 0.0009 is zero and 0.001 is not.
        return weightData.netWeight < 0.001; // 小于1g视为零
    }
    
    /**
     * 判断是否是稳定的非零重量
     */
    public static boolean isStableWeight(WeightData weightData) {
        // True only when the stable bit is set and the net weight is at least 0.001.
        return weightData.stabled && !isZeroWeight(weightData);
    }
}
