package net.minecraft;

import io.netty.buffer.ByteBuf;

/** Stand-in for the game's packet buffer over a netty ByteBuf (big-endian). */
public class class_2540 {
  /**
   * The game's buffer is itself a ByteBuf, but this one only wraps one, so ByteBuf methods not
   * listed here are missing.
   */
  private final ByteBuf buf;

  public class_2540(ByteBuf buf) {
    this.buf = buf;
  }

  public int readInt() {
    return buf.readInt();
  }

  public double readDouble() {
    return buf.readDouble();
  }

  public float readFloat() {
    return buf.readFloat();
  }

  public int readableBytes() {
    return buf.readableBytes();
  }

  public class_2540 method_53002(int value) {
    buf.writeInt(value);
    return this;
  }

  public class_2540 method_52941(float value) {
    buf.writeFloat(value);
    return this;
  }

  public class_2540 method_52983(byte[] bytes) {
    buf.writeBytes(bytes);
    return this;
  }

  public class_2540 method_52979(byte[] bytes) {
    buf.readBytes(bytes);
    return this;
  }

  public class_2540 method_52988(int index) {
    buf.readerIndex(index);
    return this;
  }
}
