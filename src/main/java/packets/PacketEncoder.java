/*
 * Serialises a ChairmanState into the byte layout that PacketDecoder.parse reads: two
 * zero-terminated UTF-8 strings, two big-endian longs, then the raw payload. One buffer, 512 bytes
 * at first, is reset and reused on each encode, so calls on one instance must not overlap.
 */
package packets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class PacketEncoder {

	private final ByteArrayOutputStream buffer;
	private final DataOutputStream stream;

	public PacketEncoder() {
		this.buffer = new ByteArrayOutputStream(512);
		this.stream = new DataOutputStream(buffer);
	}

	// writes the string followed by a zero terminator
	private static void writeString(DataOutputStream stream, String string) throws IOException {
		stream.write(string.getBytes(StandardCharsets.UTF_8));
		stream.writeByte(0);
	}

	public byte[] encode(ChairmanState packet) {
		buffer.reset();

		try {

			writeString(stream, packet.deviceType);

			String data = packet.data;
			// A null data string is written as an empty field, which is a lone zero byte;
			// deviceType has no such guard.
			if (data == null) {
				data = "";
			}
			writeString(stream, data);

			stream.writeLong(packet.sendTime);

			stream.writeLong(packet.orderId);

			stream.write(packet.dataIng);

			stream.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Example: deviceType "ab", empty data and a 4-byte payload give 3 + 1 + 8 + 8 + 4 = 24
		// bytes.
		return buffer.toByteArray();
	}
}
