package audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

/** An echo request carries its type, payload and a checksum that makes the packet sum to zero. */
public class IcmpEchoPacketTest {

    @Test
    public void echoPacketHasValidChecksumAndFreshIdentifier() {
        IcmpEchoPacket packet = new IcmpEchoPacket((byte) 8, new byte[] {'p', 'i', 'n', 'g', '!'});
        ByteBuffer first = packet.encode();
        ByteBuffer second = packet.encode();

        // Thirteen bytes: the 8-byte header followed by the 5-byte payload, so the payload's last
        // byte, '!', sits at index 12.
        assertEquals(13, first.remaining());
        assertEquals(8, first.get(0));
        assertEquals(0, first.get(1));
        assertEquals('!', first.get(12));
        // A correct checksum makes the folded ones' complement sum of the whole packet come out as
        // all ones, 0xFFFF.
        assertEquals(0xFFFF, onesComplementSum(first));
        assertEquals(0xFFFF, onesComplementSum(second));
        // Each encode moves the 16-bit field at offset 4 on by one; the short cast lets 0xFFFF
        // wrap to 0.
        assertEquals((short) (first.getShort(4) + 1), second.getShort(4));
    }

    /** RFC 1071 sum of the 16-bit words, an odd last byte padded with zero. */
    private static int onesComplementSum(ByteBuffer packet) {
        int sum = 0;
        for (int i = 0; i < packet.limit(); i += 2) {
            int word = (packet.get(i) & 0xFF) << 8 | (i + 1 < packet.limit() ? packet.get(i + 1) & 0xFF : 0);
            sum += word;
            // Folds the carry back in after every word, so the sum never grows past 16 bits plus
            // one carry.
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return sum;
    }
}
