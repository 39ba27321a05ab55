package talvator.DMRTAK;

import com.garvoto.dmrcot.DMREncoder;
import com.garvoto.dmrcot.payloads.DMRPacket;

/**
 * The radio frames of DMREncoder, plus rawData for payloads that are already encoded (chunks,
 * hail bursts).
 */
public class DigitalGroupSource extends DMREncoder {
    public static byte[] rawData(byte[] data) {
        DMRPacket packet = new DMRPacket();
        packet.setCmd((byte)0x2C);
        packet.setRw((byte)1);
        packet.setSr((byte)1);
        packet.setLength((short)data.length);
        packet.setData(data);
        return packet.toBytes();
    }
}
