package com.garvoto.dmrcot.payloads;

import java.nio.ByteBuffer;

/**
 * One frame to or from the radio module:
 * <pre>
 * byte 0      head, 0x68
 * byte 1      command (0x2C SMS, 0x22 digital group, ...)
 * byte 2      read/write
 * byte 3      send/receive
 * bytes 4-5   checksum: the 16-bit sum of bytes 1-3 and 6 to the end of the data, big-endian
 * bytes 6-7   length, big-endian
 * bytes 8-    data
 * last byte   tail, 0x10
 * </pre>
 * The length field is written as set; the data is written whole.
 */
public class DMRPacket {
    private static final byte HEAD = 0x68;
    private static final byte TAIL = 0x10;

    private byte cmd;
    private byte rw;
    private byte sr;
    private short length;
    private byte[] data = new byte[0];

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public void setRw(byte rw) {
        this.rw = rw;
    }

    public void setSr(byte sr) {
        this.sr = sr;
    }

    public void setLength(short length) {
        this.length = length;
    }

    public short getLength() {
        return length;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] toBytes() {
        ByteBuffer b = ByteBuffer.allocate(9 + data.length);
        b.put(HEAD).put(cmd).put(rw).put(sr).putShort((short) 0).putShort(length).put(data).put(TAIL);
        byte[] frame = b.array();
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        b.putShort(4, (short) sum);
        return frame;
    }
}
