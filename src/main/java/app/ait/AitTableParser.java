/*
 * Turns a buffered sample whose first byte is 't' into Metadata by walking it as a table section
 * with a bit reader. Per application entry it joins the base URL from a transport protocol
 * descriptor with the path from a location descriptor into one AitEntry.
 */
package app.ait;

import app.audio.process.BufferedSampleProcessor;
import app.audio.process.TimedSample;

import androidx.media3.common.Metadata;

import com.google.common.base.Charsets;

import androidx.media3.common.util.ParsableBitArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AitTableParser extends BufferedSampleProcessor {

    private static Metadata parseAitTable(ParsableBitArray data) {
        data.skipBits(12); // tableId(8) sectionSyntaxIndicator(1) reserved(3)

        int sectionLength = data.readBits(12);
        // The section length counts the bytes after its own field, and the last 4 of them are
        // excluded; with the reader at byte 3 and a length of 100, entries are parsed up to byte
        // 99.
        int endOfSection  = data.getBytePosition() + sectionLength - 4;

        data.skipBits(44); // remaining header fields
        data.skipBytes(data.readBits(12)); // common descriptors
        data.skipBits(16); // reserved and application loop length

        ArrayList<Metadata.Entry> entries = new ArrayList<>();

        while (data.getBytePosition() < endOfSection) {
            data.skipBits(48); // orgId followed by appId

            int controlCode = data.readBits(8);
            data.skipBits(4); // reserved

            // The length is read before getBytePosition is evaluated, so the end is measured from
            // just after the 12-bit field.
            int appDescriptorEnd = data.readBits(12) + data.getBytePosition();
            String baseUrl = null;
            String trickPlayUrl = null;

            while (data.getBytePosition() < appDescriptorEnd) {
                int tag = data.readBits(8);
                int length = data.readBits(8);
                // Each descriptor ends with a jump to nextPos, so unread bytes and unknown tags
                // are skipped whole; setPosition takes bits, hence the times 8.
                int nextPos = data.getBytePosition() + length;

                if (tag == 0x02) {
                    // Transport Protocol Descriptor
                    int protocolId = data.readBits(16);
                    data.skipBits(8); // transport protocol label
                    if(protocolId == 0x03){
                        // HTTP-based Descriptor
                        while(data.getBytePosition() < nextPos){
                            // Each pass reads a length-prefixed base URL and skips its
                            // length-prefixed extensions; when several bases appear, the last is
                            // kept.
                            String base = data.readBytesAsString(data.readBits(8), Charsets.US_ASCII);
                            int extrasCount = data.readBits(8);
                            for(int i = 0; i < extrasCount; i++) data.skipBytes(data.readBits(8));
                            baseUrl = base;
                        }
                    }
                } else if (tag == 0x15) {
                    // Simple Application Location Descriptor
                    trickPlayUrl = data.readBytesAsString(length, Charsets.US_ASCII);
                }
                data.setPosition(nextPos * 8);
            }

            data.setPosition(appDescriptorEnd * 8);

            // Applications lacking either part are dropped; a base "a/" and a location "b.html"
            // give "a/b.html".
            if(baseUrl != null && trickPlayUrl != null) entries.add(new AitEntry(controlCode, baseUrl + trickPlayUrl));
        }

        return !entries.isEmpty() ? new Metadata(entries) : null;
    }

    @Override
    protected Metadata processBuffer(TimedSample timedPayload, ByteBuffer payload) {
        // The reader starts at index 0 of the backing array, so this 't' byte is also the first of
        // the 12 bits skipped at the start of parsing.
        if (payload.get() != 't') return null;
        return parseAitTable(new ParsableBitArray(payload.array(), payload.limit()));
    }
}
