package packets;

import b.a0_2;

import e.a_2;
import e.t_2;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wraps each buffer as a single ChairmanState, so every call yields an array of length one.
 */
public final class PacketDecoder extends c0.c_2 {

	@Override
	protected a0_2 a(c0.b_2 inputBuffer, ByteBuffer buffer) {
		t_2 buffer2 = new t_2(buffer.array(), buffer.limit());
		ChairmanState state = parse(buffer2);
		a0_2.b_2[] states = new a0_2.b_2[1];
		states[0] = state;

		return new a0_2(states);
	}

	/**
	 * Field order must match PacketEncoder.encode: two strings, two longs, then the remaining
	 * bytes as payload.
	 */
	public ChairmanState parse(t_2 buffer) {

		String deviceType = (String) a_2.a(buffer.s());
		String data = (String) a_2.a(buffer.s());
		long sendTime = buffer.r();
		long orderId = buffer.r();
		// the rest of the buffer is the payload
		byte[] dataIng = Arrays.copyOfRange(buffer.c(), buffer.d(), buffer.e());

		return new ChairmanState(deviceType, data, sendTime, orderId, dataIng);
	}

}
