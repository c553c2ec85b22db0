package net.minecraft.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

/**
 * Stand-in for the game's server, on loopback. Arg: [PORT], 25565 by default, 0 for a free one.
 * It gives each player an id and a spawn point, tells every player who is in the world and who
 * leaves, and relays the webcam mod's payload.
 *
 * <p>Wire format, big-endian: a player is first sent its id (UTF) and spawn point (x, y, z
 * doubles); then frames, each a kind (UTF) and its fields: PLAYER id x y z, LEFT id, PAYLOAD
 * channel (UTF) length bytes. A player sends only payloads: channel (UTF) length bytes.
 */
public class Main {
  static final String CHANNEL = "webcammod:main";
  private static final Map<UUID, Player> players = new ConcurrentHashMap<>();
  private static int joined;

  public static void main(String[] args) throws IOException {
    System.out.println("Server listening on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 25565).getLocalPort());
  }

  /** Opens the server and takes players on a thread of its own. */
  public static ServerSocket start(int port) throws IOException {
    ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          new Thread(() -> play(socket)).start();
        }
      } catch (IOException closed) {
      }
    }).start();
    return server;
  }

  private static void play(Socket socket) {
    Player player = null;
    try (socket) {
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      synchronized (players) {
        player = new Player(socket, joined++);
        player.send(player.id.toString(), player.x, player.y, player.z);
        for (Player other : players.values()) {
          other.send("PLAYER", player.id.toString(), player.x, player.y, player.z);
          player.send("PLAYER", other.id.toString(), other.x, other.y, other.z);
        }
        players.put(player.id, player);
      }
      while (true) {
        String channel = in.readUTF();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        if (channel.equals(CHANNEL)) relay(player, Unpooled.wrappedBuffer(payload));
      }
    } catch (IOException left) {
    } finally {
      if (player != null) {
        synchronized (players) {
          players.remove(player.id);
          for (Player other : players.values()) other.send("LEFT", player.id.toString());
        }
      }
    }
  }

  /** WEBCAM_DATA goes to the others as WEBCAM_UPDATE, WEBCAM_DISABLE as WEBCAM_DISABLED; REQUEST_NEARBY gets the others' last updates. */
  private static void relay(Player from, ByteBuf payload) {
    switch (payload.readCharSequence(payload.readInt(), UTF_8).toString()) {
      case "WEBCAM_DATA" -> {
        // The offsets, image length and image follow the sender's id and position as they came.
        from.last = ByteBufUtil.getBytes(message("WEBCAM_UPDATE", from).writeDouble(from.x).writeDouble(from.y).writeDouble(from.z).writeBytes(payload));
        toOthers(from, from.last);
      }
      case "WEBCAM_DISABLE" -> {
        from.last = null;
        toOthers(from, ByteBufUtil.getBytes(message("WEBCAM_DISABLED", from)));
      }
      case "REQUEST_NEARBY" -> {
        for (Player other : players.values()) {
          byte[] last = other.last;
          if (other != from && last != null) from.send("PAYLOAD", CHANNEL, last);
        }
      }
      default -> {}
    }
  }

  private static ByteBuf message(String action, Player from) {
    ByteBuf message = Unpooled.buffer();
    for (String text : new String[] {action, from.id.toString()}) {
      byte[] bytes = text.getBytes(UTF_8);
      message.writeInt(bytes.length).writeBytes(bytes);
    }
    return message;
  }

  private static void toOthers(Player from, byte[] payload) {
    for (Player other : players.values()) {
      if (other != from) other.send("PAYLOAD", CHANNEL, payload);
    }
  }

  private static final class Player {
    /**
     * Every join gets a fresh random id, so a player who rejoins counts as someone new; the game
     * keeps a player's account id.
     */
    final UUID id = UUID.randomUUID();
    final double x, y = 64, z = 0;
    final DataOutputStream out;
    volatile byte[] last;

    Player(Socket socket, int number) throws IOException {
      // Spawns are 3 apart along x, at y 64 and z 0: the third to join, number 2, spawns at x 6.
      // The game uses the world's spawn instead.
      x = number * 3;
      out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Writes one frame: strings as UTF, doubles, and byte arrays after their length. */
    synchronized void send(Object... fields) {
      try {
        for (Object field : fields) {
          if (field instanceof String text) out.writeUTF(text);
          else if (field instanceof Double number) out.writeDouble(number);
          else {
            byte[] bytes = (byte[]) field;
            out.writeInt(bytes.length);
            out.write(bytes);
          }
        }
        out.flush();
      } catch (IOException e) {
        // A player who is gone is taken out by its own thread.
      }
    }
  }
}
