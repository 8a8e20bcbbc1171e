package audio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class IcmpEchoPacket {
    private static AtomicInteger sequenceCounter = new AtomicInteger(0);

    /* ICMP消息类型 */
    private final byte type;
    /* 标识符 (默认:0x0DBB) */
    private short identifier = 0x0DBB;
    /* 是否在每次编码时用自增计数器覆盖标识符 */
    private boolean autoIncrement = true;
    /* 写入标识符之后两个字节的值 (默认:0) */
    private short checksum;
    /* 数据缓冲区 */
    private final byte[] payload;

    /**
     * 构造函数
     * @param type 消息类型
     * @param payload 数据缓冲区 (限制:payload长度不能超过65507字节)
     */
    public IcmpEchoPacket(byte type, byte[] payload) {
        this.type = type;
        if (payload == null) {
            this.payload = new byte[0];
        } else {
            if (payload.length > 65507) {
                throw new IllegalArgumentException("Payload limited to 65507");
            }
            this.payload = payload;
        }
    }

    /* 校验和 */
    static short computeChecksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += (data[i] & 0xFF) << 8;
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        for (int i = 1; i < length; i += 2) {
            sum += data[i] & 0xFF;
            sum = (sum >> 16) + (sum & 0xFFFF);
        }
        return (short) ((sum & 0xFFFF) + (sum >> 16) ^ 0xFFFF);
    }

    /**
     * 编码
     * @return ICMP数据包
     */
    public ByteBuffer encode() {
        if (autoIncrement) {
            this.identifier = (short) sequenceCounter.getAndIncrement();
        }
        int length = 8 + payload.length;
        byte[] bytes = new byte[length];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        buffer.put(type);
        buffer.put((byte) 0x00);
        int checksumPos = buffer.position();
        buffer.position(checksumPos + 2);
        buffer.putShort(identifier);
        buffer.putShort(checksum);
        buffer.put(payload);

        short calcChecksum = computeChecksum(bytes, length);
        buffer.putShort(checksumPos, calcChecksum);
        buffer.flip(); // 在进行读操作前调用
        return buffer;
    }
}
