/*
 * Media3 metadata decoder that turns one packet buffer into a ChairmanState, reversing
 * PacketEncoder. decode wraps the buffer's bytes, and parse reads the fields in the order the
 * encoder wrote them. The one resulting state is returned as the only entry of a Metadata object.
 */
package packets;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class PacketDecoder extends SimpleMetadataDecoder {

	@Override
	protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
		// Reads the backing array from index 0 up to limit, so the ByteBuffer must be array-backed
		// with its content starting at the array's start.
		ParsableByteArray buffer2 = new ParsableByteArray(buffer.array(), buffer.limit());
		ChairmanState state = parse(buffer2);
		Metadata.Entry[] states = new Metadata.Entry[1];
		states[0] = state;

		return new Metadata(states);
	}

	public ChairmanState parse(ParsableByteArray buffer) {

		// Layout: a zero-terminated UTF-8 device type, a zero-terminated data string, then
		// sendTime and orderId as 8-byte big-endian longs. checkNotNull throws if a string read
		// yields null.
		String deviceType = Assertions.checkNotNull(buffer.readNullTerminatedString());
		String data = Assertions.checkNotNull(buffer.readNullTerminatedString());
		long sendTime = buffer.readLong();
		long orderId = buffer.readLong();
		// the rest of the buffer is the payload
		byte[] dataIng = Arrays.copyOfRange(buffer.getData(), buffer.getPosition(), buffer.limit());

		return new ChairmanState(deviceType, data, sendTime, orderId, dataIng);
	}

}
