package com.ruicher;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the hardware maker's native BLE frame codec, which is not served anywhere. It packs,
 * checks and parses frames of this layout (all multi-byte numbers little-endian):
 *
 * <pre>
 * byte 0        total length n of the frame, 13 to 255
 * bytes 1-2     device class: 11, 203, 222, 241 or 251
 * byte 3        message type: 1 command (app to device), 2 state (device to app)
 * bytes 4-11    ZigBee MAC, 8 bytes
 * bytes 12..n-2 a command: key (1 byte), state (2 bytes), time (2 bytes);
 *               a state: the device's state bytes; classes 203 and 222 report their thresholds
 *               as key (1 byte), warning threshold (2 bytes), break threshold (2 bytes)
 * byte n-1      check: XOR of bytes 0..n-2
 * </pre>
 */
public class HandlerBleMsg {

    private static final int HEADER = 12;
    private static final int TYPE_COMMAND = 1;
    private static final int TYPE_STATE = 2;
    private static final int[] CLASSES = {11, 203, 222, 241, 251};

    public String GetVersion() {
        return "1.0";
    }

    /**
     * Returns the frame's length, or 0 (out too small), -1 (device class), -2 (key, state or time
     * out of range), -3 (ZigBee MAC not 8 bytes).
     */
    public int PackHardwareBleData(int type, byte[] zigBeeMac, int key, int state, int time, byte[] out) {
        if (!isClass(type)) {
            return -1;
        }
        if (key < 0 || key > 0xFF || state < 0 || state > 0xFFFF || time < 0 || time > 0xFFFF) {
            return -2;
        }
        if (zigBeeMac == null || zigBeeMac.length != 8) {
            return -3;
        }
        int len = HEADER + 5 + 1;
        if (out == null || out.length < len) {
            return 0;
        }
        out[0] = (byte) len;
        out[1] = (byte) type;
        out[2] = (byte) (type >> 8);
        out[3] = TYPE_COMMAND;
        System.arraycopy(zigBeeMac, 0, out, 4, 8);
        out[12] = (byte) key;
        out[13] = (byte) state;
        out[14] = (byte) (state >> 8);
        out[15] = (byte) time;
        out[16] = (byte) (time >> 8);
        out[len - 1] = check(out, len - 1);
        return len;
    }

    /**
     * Copies a state frame's state into out and returns its length, or 0 (no state), -1 (out too
     * small), -2 (length), -3 (device class), -4 (check), -5 (message type).
     */
    public int ParseHardwareBleData(byte[] in, int len, byte[] out) {
        if (in == null || len < HEADER + 1 || len > in.length || (in[0] & 0xFF) != len) {
            return -2;
        }
        if (!isClass(deviceClass(in))) {
            return -3;
        }
        if (check(in, len - 1) != in[len - 1]) {
            return -4;
        }
        if (in[3] != TYPE_STATE) {
            return -5;
        }
        int stateLen = len - HEADER - 1;
        if (out.length < stateLen) {
            return -1;
        }
        System.arraycopy(in, HEADER, out, 0, stateLen);
        return stateLen;
    }

    /**
     * Writes the state of a state frame as JSON text, {"class":..,"mac":"..","state":".."} with the
     * MAC and the state in hex, and returns the text's length in bytes, or the codes of
     * ParseHardwareBleData.
     */
    public int ParseHardwareBleDataJson(byte[] in, int len, byte[] out) {
        byte[] state = new byte[256];
        int stateLen = ParseHardwareBleData(in, len, state);
        if (stateLen <= 0) {
            return stateLen;
        }
        byte[] json = ("{\"class\":" + deviceClass(in) + ",\"mac\":\"" + hex(in, 4, 8)
                + "\",\"state\":\"" + hex(state, 0, stateLen) + "\"}").getBytes(StandardCharsets.UTF_8);
        if (out.length < json.length) {
            return -1;
        }
        System.arraycopy(json, 0, out, 0, json.length);
        return json.length;
    }

    private static int deviceClass(byte[] frame) {
        return (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
    }

    private static boolean isClass(int type) {
        for (int c : CLASSES) {
            if (c == type) {
                return true;
            }
        }
        return false;
    }

    private static byte check(byte[] data, int len) {
        byte check = 0;
        for (int i = 0; i < len; i++) {
            check ^= data[i];
        }
        return check;
    }

    private static String hex(byte[] data, int from, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = from; i < from + count; i++) {
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }
}
