package packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** A chairman-state packet encoded by PacketEncoder decodes back to the same fields. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    @Test
    public void packetRoundTrips() {
        PacketEncoder encoder = new PacketEncoder();
        // The fields are deviceType, data, sendTime, orderId and a byte payload, and each is
        // checked after the round trip.
        ChairmanState back = decode(encoder.encode(new ChairmanState("hd-box", "{\"a\":1}", 1700000000123L, 42L, new byte[] {1, 2, 3})));
        assertEquals("hd-box", back.deviceType);
        assertEquals("{\"a\":1}", back.data);
        assertEquals(1700000000123L, back.sendTime);
        assertEquals(42L, back.orderId);
        assertArrayEquals(new byte[] {1, 2, 3}, back.dataIng);

        // The encoder's buffer is reused: a second, shorter packet carries nothing of the first;
        // null data goes out as "".
        back = decode(encoder.encode(new ChairmanState("tv", null, 5L, 6L, new byte[0])));
        assertEquals("tv", back.deviceType);
        assertEquals("", back.data);
        assertEquals(0, back.dataIng.length);
    }

    private static ChairmanState decode(byte[] packet) {
        MetadataInputBuffer input = new MetadataInputBuffer();
        // Wrapping sets the position to 0 and the limit to the packet's end, so the decoder reads
        // exactly this packet.
        input.data = ByteBuffer.wrap(packet);
        Metadata metadata = new PacketDecoder().decode(input);
        // One packet must decode to exactly one metadata entry.
        assertEquals(1, metadata.length());
        return (ChairmanState) metadata.get(0);
    }
}
