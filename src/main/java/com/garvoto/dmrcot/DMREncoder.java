/*
 * Builds radio frames as DMRPacket objects and serializes them to bytes. Each of the three
 * builders sets rw and sr to 1. The two sms builders use command 0x2C and differ in how they fill
 * the payload and the length field. CoTHandler uses sms(CotEvent) for every outgoing event.
 */
package com.garvoto.dmrcot;

import android.util.Log;

import com.atakmap.coremap.cot.event.CotEvent;
import com.garvoto.dmrcot.payloads.DMRPacket;
import com.garvoto.dmrcot.payloads.DigitalGroup;

import talvator.DMRTAK.CotPayloadEncoder;

public class DMREncoder {
    private static final String LOGTAG = "DMREncoder";
    public static byte[] sms(String message) {
        DMRPacket packet = new DMRPacket();
        CotPayloadEncoder payload = new CotPayloadEncoder();
        payload.setText(message);
        packet.setCmd((byte)0x2C);
        packet.setRw((byte)1);
        packet.setSr((byte)1);
        // The length is the message's character count plus 5, not the encoded byte count. For
        // example, "hello" gives 10.
        packet.setLength((short)(message.length() + 5));
        packet.setData(payload.textToBytes());
        return packet.toBytes();
    }
    public static byte[] sms(CotEvent event) {
        DMRPacket packet = new DMRPacket();
        CotPayloadEncoder payload = new CotPayloadEncoder(event);
        byte[] byteArray = payload.toTakPacketBytes();

        packet.setCmd((byte)0x2C);
        packet.setRw((byte)1);
        packet.setSr((byte)1);
        // Unlike the text builder, no 5 is added here. The length equals the serialized TakPacket
        // size exactly.
        packet.setLength((short)byteArray.length);
        packet.setData(byteArray);
        Log.d(LOGTAG,"payload length " + byteArray.length + " packet length " + packet.getLength());
        return packet.toBytes();
    }

    public static byte[] digitalGroup() {
        DMRPacket packet = new DMRPacket();
        DigitalGroup payload = new DigitalGroup();
        // The frame uses command 0x22 with a fixed length, and the payload comes entirely from a
        // default DigitalGroup.
        packet.setCmd((byte)0x22);
        packet.setRw((byte)1);
        packet.setSr((byte)1);
        packet.setLength((short)(-93)); // low byte 0xA3 = 163
        packet.setData(payload.toBytes());
        return packet.toBytes();
    }
}
