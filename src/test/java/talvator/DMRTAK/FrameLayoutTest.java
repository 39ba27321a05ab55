/*
 * Checks that DigitalGroupSource.sms turns a CoT marker into a binary frame with a fixed byte
 * layout and that DmrCotDecoder.decode reads that frame back into the same UID, type and position.
 * It also checks that the decoder gives null for a frame whose second byte has been changed and
 * for a frame of nine zero bytes. Before each test, setUp creates a current MapView with callsign
 * SELF, sets the device uid and creates a CotMapComponent.
 */
package talvator.DMRTAK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrameLayoutTest {
    @Before
    public void setUp() {
        new MapView(RuntimeEnvironment.getApplication()).setDeviceCallsign("SELF");
        // Both decode calls in this class pass this same uid as their second argument.
        MapView.setDeviceUid("self-uid");
        new CotMapComponent();
    }

    private static CotEvent marker(String uid) {
        CoordinatedTime now = new CoordinatedTime();
        CotEvent event = new CotEvent();
        event.setUID(uid);
        event.setType("a-h-G");
        event.setHow("h-g-i-g-o");
        event.setTime(now);
        event.setStart(now);
        event.setStale(now.addMinutes(5));
        // The arguments are latitude, longitude, height above ellipsoid, then the circular and
        // linear errors; only latitude and longitude are checked after decoding, to within 1e-6.
        event.setPoint(new CotPoint(48.8566, 2.3522, 35, 9999999, 9999999));
        CotDetail contact = new CotDetail("contact");
        contact.setAttribute("callsign", "Hostile 1");
        event.getDetail().addChild(contact);
        return event;
    }

    @Test
    public void encodedFrameHasTheModuleLayoutAndDecodesBack() {
        byte[] frame = DigitalGroupSource.sms(marker("marker-1"));
        ByteBuffer b = ByteBuffer.wrap(frame);
        assertEquals(0x68, frame[0]);
        // This second byte is the one the next test overwrites to make the decoder return null.
        assertEquals(0x2C, frame[1]);
        assertEquals(0x10, frame[frame.length - 1]);
        // ByteBuffer reads big-endian by default, so bytes 6 and 7 hold the length minus 9: the
        // eight bytes up to and including this field plus the trailing 0x10. For example, a
        // 100-byte frame stores 91.
        assertEquals(frame.length - 9, b.getShort(6));
        assertEquals(2, frame[8]);  // protocol version, then the 4-byte frame header
        // The checksum adds every byte from index 1 up to the one before the trailer as an
        // unsigned value, skipping indexes 4 and 5, which hold the checksum itself.
        int sum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            sum += (i == 4 || i == 5) ? 0 : frame[i] & 0xFF;
        }
        // Both sides are signed 16-bit values, so only the low 16 bits of the sum count: a sum of
        // 70000 compares as 4464.
        assertEquals((short) sum, b.getShort(4));

        CotEvent back = DmrCotDecoder.decode(frame, "self-uid");
        assertEquals("marker-1", back.getUID());
        assertEquals("a-h-G", back.getType());
        assertEquals(48.8566, back.getCotPoint().getLat(), 1e-6);
        assertEquals(2.3522, back.getCotPoint().getLon(), 1e-6);
    }

    @Test
    public void framesOfOtherCommandsAndShortFramesGiveNothing() {
        byte[] frame = DigitalGroupSource.sms(marker("marker-1"));
        frame[1] = 0x22;
        assertNull(DmrCotDecoder.decode(frame, "self-uid"));
        // Nine zero bytes are as many as the length rule above leaves for an empty payload, and
        // they still give null.
        assertNull(DmrCotDecoder.decode(new byte[9], "self-uid"));
    }
}
