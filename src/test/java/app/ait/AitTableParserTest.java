/*
 * Builds an application information table section byte by byte and checks what
 * AitTableParser.process returns for it. The helpers nest from the inside out: bytes and string
 * make raw fields, descriptor and application wrap them with length prefixes, section adds the
 * table header and the CRC slot, and sample hands the result to the parser in a TimedSample.
 */
package app.ait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.Metadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import app.audio.process.TimedSample;
import decoder.SampleBuffer;

/** An application information table built by hand parses to its applications' entries. */
@RunWith(RobolectricTestRunner.class)
public class AitTableParserTest {

    @Test
    public void sectionParsesToTheApplicationsWithBaseUrlAndLocation() {
        // Application 1: transport protocol (HTTP, one URL with one extension), an unknown
        // descriptor, and a location. Application 2: a location only, so it yields no entry.
        byte[] transport = concat(bytes(0x00, 0x03, 0x00), string("http://a.example/"), bytes(1), string("x"));
        // Only the 0x02 and 0x15 descriptors reach the entry: the expected URL joins the transport
        // base URL with the location text, and neither the extension "x" nor the 0x00 descriptor
        // appears in it.
        byte[] app1 = application(1, concat(descriptor(0x02, transport), descriptor(0x00, bytes(1, 2, 3)),
                descriptor(0x15, "index.html".getBytes(StandardCharsets.US_ASCII))));
        byte[] app2 = application(2, descriptor(0x15, "other.html".getBytes(StandardCharsets.US_ASCII)));

        Metadata metadata = new AitTableParser().process(sample(section(0x74, concat(app1, app2))));

        // App2 has no transport descriptor, so one entry comes back although the loop holds two
        // applications.
        assertEquals(1, metadata.length());
        AitEntry entry = (AitEntry) metadata.get(0);
        // The control code is the byte that application() writes after the two ids, 1 here.
        assertEquals(1, entry.controlCode);
        assertEquals("http://a.example/index.html", entry.url);
    }

    @Test
    public void otherTablesAndDecodeOnlySamplesYieldNothing() {
        // This application has a base URL and a location, so only the table id or the sample flag
        // can make the result null.
        byte[] app = application(1, concat(descriptor(0x02, concat(bytes(0x00, 0x03, 0x00), string("http://a/"), bytes(0))),
                descriptor(0x15, "b".getBytes(StandardCharsets.US_ASCII))));
        // Table id 0x42 instead of 0x74 gives null.
        assertNull(new AitTableParser().process(sample(section(0x42, app))));
        TimedSample decodeOnly = sample(section(0x74, app));
        // The same section as an accepted one, but flagged decode-only, also gives null.
        decodeOnly.addFlag(SampleBuffer.FLAG_DECODE_ONLY);
        assertNull(new AitTableParser().process(decodeOnly));
    }

    private static TimedSample sample(byte[] section) {
        TimedSample sample = new TimedSample();
        sample.data = ByteBuffer.wrap(section);
        return sample;
    }

    /** table id, section length, header, no common descriptors, the application loop, CRC. */
    private static byte[] section(int tableId, byte[] applications) {
        // Seven header bytes follow the length field, and the last two give a zero-length common
        // descriptor loop. The loop length is written as 0xF0 | high bits, then the low byte; >>
        // binds tighter than |, so a 30-byte loop gives F0 1E.
        byte[] body = concat(bytes(0x00, 0x10, 0xC1, 0x00, 0x00, 0xF0, 0x00),
                bytes(0xF0 | applications.length >> 8, applications.length & 0xFF), applications, bytes(0, 0, 0, 0));
        // The section length counts every byte after the three-byte start, which is the whole body
        // including the four CRC bytes.
        return concat(bytes(tableId, 0xF0 | body.length >> 8, body.length & 0xFF), body);
    }

    /** organisation id, application id, control code, descriptor loop. */
    private static byte[] application(int controlCode, byte[] descriptors) {
        // Four bytes of organisation id (9), two of application id (1), the control code, then the
        // descriptor loop length packed as in section.
        return concat(bytes(0, 0, 0, 9, 0, 1, controlCode, 0xF0 | descriptors.length >> 8, descriptors.length & 0xFF), descriptors);
    }

    private static byte[] descriptor(int tag, byte[] body) {
        // Tag, one length byte, body: descriptor(0x00, bytes(1, 2, 3)) gives 00 03 01 02 03, so a
        // body must stay under 256 bytes.
        return concat(bytes(tag, body.length), body);
    }

    private static byte[] string(String s) {
        // Length-prefixed ASCII: string("x") gives 01 78.
        return concat(bytes(s.length()), s.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // The cast keeps the low eight bits, so values above 127, such as 0xF0 or 0xC1, fit in a
        // byte.
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
