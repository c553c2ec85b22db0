package net.fabricmc.fabric.api.client.networking.v1;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric's client networking: payloads go out over the client host's connection to
 * the server stand-in, and those that come in are handed to their receivers on the client thread.
 */
public final class ClientPlayNetworking {
  public static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
  /** The connection to the server, set by the client host. */
  public static DataOutputStream connection;

  public interface PlayPayloadHandler<T extends class_8710> {
    void receive(T payload, Object context);
  }

  /**
   * This replaces any handler for the id, whereas Fabric keeps the first and returns false.
   */
  public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
    RECEIVERS.put(id, handler);
  }

  /** Encodes the payload with its codec and writes it to the server: channel, length, bytes. */
  @SuppressWarnings("unchecked")
  public static void send(class_8710 payload) {
    class_9129 buf = new class_9129(Unpooled.buffer());
    ((class_9139<class_9129, class_8710>) PayloadTypeRegistry.playC2S().codecs.get(payload.method_56479())).encode(buf, payload);
    byte[] bytes = new byte[buf.readableBytes()];
    buf.method_52979(bytes);
    try {
      connection.writeUTF(payload.method_56479().id().toString());
      connection.writeInt(bytes.length);
      connection.write(bytes);
      connection.flush();
    } catch (IOException closed) {
      // A closed connection loses what is sent; the client host sees the close and disconnects.
    }
  }

  /** Called by the client host for a payload from the server: decoded now, received on the client thread. */
  @SuppressWarnings("unchecked")
  public static void receive(String channel, byte[] bytes) {
    String[] id = channel.split(":", 2);
    var type = new class_8710.class_9154<>(class_2960.method_60655(id[0], id[1]));
    var codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playS2C().codecs.get(type);
    var handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(type);
    if (codec == null || handler == null) return;
    class_8710 payload = codec.decode(new class_9129(Unpooled.wrappedBuffer(bytes)));
    class_310.method_1551().execute(() -> handler.receive(payload, null));
  }
}
