/*
 * Runs one client against a server started as a separate process, with two raw socket players
 * standing in for others. Before the client starts, the player `other` sends a frame and the
 * player `witness` waits for it to be relayed, so the server already holds a frame for `other`.
 * The tests run in order and share the client, the server process, `other` and its frame. The
 * first checks the frame the client receives on joining, the second the frames the client sends
 * and its switch-off message, and the last two how feeds are dropped.
 */
package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import my.prilerio.webcammod.network.OtherPlayerWebcamManager;
import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** One client on the server stand-in, run as its own process; the other player is the test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MultiplayerTest {
  /**
   * The one client instance that `Main` runs; every test reads its state.
   */
  static final class_310 client = class_310.method_1551();
  /**
   * Destroyed by the fourth test and again after all tests.
   */
  static Process server;
  static OtherPlayer other;
  /**
   * Kept so that later tests can resend it and bring the feed back after a test has dropped it.
   */
  static byte[] otherFrame;
  @TempDir static Path frames;

  @BeforeAll
  static void join() throws Exception {
    // Port "0" lets the server pick a free port, which it reports on its first line of output.
    server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", "0").start();
    String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    // The port is whatever follows the last space, so a line ending "... 51234" gives 51234.
    int port = Integer.parseInt(listening.substring(listening.lastIndexOf(' ') + 1));
    other = new OtherPlayer(port);
    // Used only to wait for the relay below; its own payloads are never read.
    OtherPlayer witness = new OtherPlayer(port);
    byte[] jpeg = TestSupport.image(0xFF0000, 64, 48, "jpg");
    // Carries offsets 1, 2, 3 and the image but no id or position; the relayed update read in the
    // second test carries both, so the server adds them.
    otherFrame = TestSupport.payload("WEBCAM_DATA", 1F, 2F, 3F, jpeg.length, jpeg);
    other.send(otherFrame);
    // Once a third player has it, the server keeps it as the other's last frame: the client gets it only by asking.
    witness.next("WEBCAM_UPDATE");
    // The client's own camera serves this frame from the folder.
    TestSupport.writeFrame(frames, 0x112233);
    Main.start("--server", "localhost:" + port, "--webcam", frames.toString());
  }

  @AfterAll
  static void stop() {
    server.destroy();
  }

  @Test
  @Order(1)
  void joiningBringsTheOthersLastFrameAndItIsDrawnAboveHim() throws Exception {
    // Each remote feed gets a texture named after that player's UUID.
    class_2960 feed = class_2960.method_60655("webcammod", "player_" + other.id);
    TestSupport.tickUntil(() -> client.method_1531().textures.containsKey(feed));
    class_1011 shown = client.method_1531().textures.get(feed).shown;
    // (32, 24) is the centre of the 64 x 48 frame.
    int centre = shown.getPixel(32, 24);
    // Red comes out of the JPEG in the low byte, as ABGR, and opaque; the corner is cut away.
    assertTrue(centre >>> 24 == 0xFF && (centre & 0xFF) > 200 && (centre >> 16 & 0xFF) < 50, Integer.toHexString(centre));
    assertEquals(0, shown.getPixel(0, 0) >>> 24);

    Main.command("view");
    Main.tick();
    class_243 pos = client.field_1687.method_18470(other.id).pos();
    // The offsets 1, 2, 3 from `otherFrame` are added to his position, and y also gets 2.3, which
    // is the stub player's height of 1.8 plus 0.5. For a 64 x 48 frame a quad 1.5 wide is 1.125
    // high.
    String quad = String.format(Locale.ROOT, "quad %s at %.2f %.2f %.2f, 1.500 x 1.125", feed, pos.field_1352 + 1, pos.field_1351 + 2.3 + 2, pos.field_1350 + 3);
    // A containment check, because `look` may list other quads as well.
    assertTrue(Main.command("look").contains(quad));
  }

  @Test
  @Order(2)
  void eachFrameReachesTheOthersAndSwitchingOffTellsThem() throws Exception {
    // A distinct X offset lets the loop below skip updates sent before the change.
    WebcamMod.setWebcamOffset(1.5F, 0, -2);
    Main.tick();
    // After the action has been read, the reader index is at the UUID's length. Skipping 4 for
    // that length, 36 for the UUID text and 24 for three doubles lands on offset X.
    ByteBuf update = other.next("WEBCAM_UPDATE");
    while (update.getFloat(update.readerIndex() + 4 + 36 + 24) != 1.5F) update = other.next("WEBCAM_UPDATE");
    // Reset here so that later tests start from zero offsets.
    WebcamMod.resetWebcamOffset();
    assertEquals(client.field_1724.uuid().toString(), TestSupport.readString(update));
    class_243 pos = client.field_1724.pos();
    // The server fills in the sender's id and current position.
    assertEquals(List.of(pos.field_1352, pos.field_1351, pos.field_1350), List.of(update.readDouble(), update.readDouble(), update.readDouble()));
    assertEquals(List.of(1.5F, 0F, -2F), List.of(update.readFloat(), update.readFloat(), update.readFloat()));
    byte[] jpeg = new byte[update.readInt()];
    update.readBytes(jpeg);
    // 320 is the width of the frame that was written to the folder.
    assertEquals(320, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());

    // Key presses are handled on a tick, so one tick follows before the screen is used.
    Main.command("press K");
    Main.tick();
    Main.command("click WebCam");
    assertEquals(client.field_1724.uuid().toString(), TestSupport.readString(other.next("WEBCAM_DISABLED")));
    // The camera is switched back on and the screen closed, because the fourth test needs an
    // active camera.
    Main.command("click WebCam");
    Main.command("click Готово");
  }

  @Test
  @Order(3)
  void switchingOffDropsTheFeed() throws Exception {
    other.send(otherFrame);
    TestSupport.tickUntil(() -> OtherPlayerWebcamManager.getAllPlayerWebcams().containsKey(other.id));
    // The `WEBCAM_DISABLE` action is the one the mod itself sends when switching off.
    other.send(TestSupport.payload("WEBCAM_DISABLE"));
    TestSupport.tickUntil(() -> !OtherPlayerWebcamManager.getAllPlayerWebcams().containsKey(other.id));
  }

  @Test
  @Order(4)
  void theServerClosingDropsTheFeedsAndReleasesTheCamera() throws Exception {
    other.send(otherFrame);
    TestSupport.tickUntil(() -> OtherPlayerWebcamManager.getAllPlayerWebcams().containsKey(other.id) && WebcamMod.activeCam != null);
    // The client sees the connection close and leaves the world, so `field_1687` becomes null.
    server.destroy();
    TestSupport.tickUntil(() -> client.field_1687 == null);
    assertTrue(OtherPlayerWebcamManager.getAllPlayerWebcams().isEmpty());
    assertNull(WebcamMod.activeCam);
  }

  /** The other player, in the server stand-in's wire format; a thread keeps the payloads that come. */
  static class OtherPlayer {
    final DataOutputStream out;
    final UUID id;
    /**
     * Filled by the reader thread and drained by `next`.
     */
    final BlockingQueue<ByteBuf> payloads = new LinkedBlockingQueue<>();

    OtherPlayer(int port) throws IOException {
      Socket socket = new Socket("localhost", port);
      DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      out = new DataOutputStream(socket.getOutputStream());
      id = UUID.fromString(in.readUTF());
      // The 24 bytes after the id in the greeting are not read.
      in.skipNBytes(24);
      Thread reader = new Thread(() -> {
        try {
          while (true) {
            String kind = in.readUTF();
            // Each message has a second string, which is ignored; only `PLAYER` messages carry 24
            // more bytes, and only `PAYLOAD` messages carry a body.
            in.readUTF();
            if (kind.equals("PLAYER")) in.skipNBytes(24);
            if (kind.equals("PAYLOAD")) {
              byte[] payload = new byte[in.readInt()];
              in.readFully(payload);
              payloads.add(Unpooled.wrappedBuffer(payload));
            }
          }
        } catch (IOException closed) {
        }
      });
      // A daemon thread, so a reader still blocked on the socket does not keep the JVM alive.
      reader.setDaemon(true);
      reader.start();
    }

    void send(byte[] payload) throws IOException {
      // Uses the same framing as `ClientPlayNetworking.send`: channel, length, then bytes.
      out.writeUTF("webcammod:main");
      out.writeInt(payload.length);
      out.write(payload);
      out.flush();
    }

    /** The next payload with this action, read past the action. */
    ByteBuf next(String action) throws InterruptedException {
      while (true) {
        // Waits at most 10 seconds; a null result fails the test with the missing action's name.
        // Payloads with other actions are discarded.
        ByteBuf payload = payloads.poll(10, TimeUnit.SECONDS);
        assertNotNull(payload, "no " + action);
        if (TestSupport.readString(payload).equals(action)) return payload;
      }
    }
  }
}
