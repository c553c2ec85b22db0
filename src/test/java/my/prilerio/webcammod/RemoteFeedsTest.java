/*
 * Feeds messages straight to the registered webcam receiver and checks which are rejected with a
 * logged reason. It also checks that feeds not updated for 10 seconds expire. An update that is
 * queued before the expiry drop must survive that drop.
 */
package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import my.prilerio.webcammod.network.NetworkHandler;
import my.prilerio.webcammod.network.OtherPlayerWebcamManager;
import my.prilerio.webcammod.network.OtherPlayerWebcamManager.PlayerWebcamData;
import my.prilerio.webcammod.network.WebcamPayload;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The rules behind other players' feeds: what the receiver drops, and when a feed expires. */
class RemoteFeedsTest {
  static final class_310 client = class_310.method_1551();

  @SuppressWarnings("unchecked")
  static void receive(byte[] data) {
    ((ClientPlayNetworking.PlayPayloadHandler<WebcamPayload>) ClientPlayNetworking.RECEIVERS.get(WebcamPayload.ID)).receive(new WebcamPayload(data), null);
    // Runs whatever the handler queued on the client thread, so the assertions see its effect.
    client.runTasks();
  }

  @Test
  void badMessagesAreLoggedAndDroppedAndTheClientGoesOn() throws Exception {
    // Registers the receiver that `receive` looks up.
    NetworkHandler.registerClientNetworking();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true));
    String id = UUID.randomUUID().toString();
    byte[] jpeg = TestSupport.image(0x00FF00, 8, 8, "jpg");
    // Each malformed payload is paired with the message it must log. Payloads such as
    // `payload(99)` declare a length but carry none of the bytes. `WEBCAM_DATA` is the action the
    // client sends, not one it accepts.
    Map<String, byte[]> bad = Map.of(
        "Invalid action length: 99", TestSupport.payload(99),
        "Invalid player ID length: 0", TestSupport.payload("WEBCAM_UPDATE", 0),
        "Invalid player ID length: 101", TestSupport.payload("WEBCAM_UPDATE", 101),
        "Invalid UUID in webcam update", TestSupport.payload("WEBCAM_UPDATE", "not-a-uuid", 0.0, 0.0, 0.0, 0F, 0F, 0F, jpeg.length, jpeg),
        "Invalid image length: 0", TestSupport.payload("WEBCAM_UPDATE", id, 0.0, 0.0, 0.0, 0F, 0F, 0F, 0),
        "Invalid image length: 1000001", TestSupport.payload("WEBCAM_UPDATE", id, 0.0, 0.0, 0.0, 0F, 0F, 0F, 1000001),
        "Unknown action: WEBCAM_DATA", TestSupport.payload("WEBCAM_DATA"));
    // `Map.of` iterates in no fixed order, but each check searches the whole log so far, so order
    // does not matter.
    for (Map.Entry<String, byte[]> message : bad.entrySet()) {
      receive(message.getValue());
      assertTrue(log.toString().contains(message.getKey()), message.getKey());
    }
    // No malformed update adds a feed, even those that carry this valid id.
    assertFalse(OtherPlayerWebcamManager.getAllPlayerWebcams().containsKey(UUID.fromString(id)));

    // The same fields with a valid image are accepted.
    receive(TestSupport.payload("WEBCAM_UPDATE", id, 0.0, 0.0, 0.0, 0F, 0F, 0F, jpeg.length, jpeg));
    assertTrue(OtherPlayerWebcamManager.getAllPlayerWebcams().containsKey(UUID.fromString(id)));
  }

  @Test
  void aFeedNotRefreshedFor10SecondsIsDroppedButAnUpdateRacingTheDropStays() throws Exception {
    UUID stale = UUID.randomUUID(), refreshed = UUID.randomUUID();
    byte[] jpeg = TestSupport.image(0x00FF00, 8, 8, "jpg");
    for (UUID id : List.of(stale, refreshed)) OtherPlayerWebcamManager.updatePlayerWebcam(id, 0, 0, 0, 0, 0, 0, jpeg);
    // Applies the two queued updates, so both feeds exist before the wait.
    client.runTasks();
    // Waits just past the 10-second expiry.
    Thread.sleep(10_100);
    // The update is queued on the client thread before the drop of the feed that was found expired.
    OtherPlayerWebcamManager.updatePlayerWebcam(refreshed, 0, 0, 0, 0, 0, 0, jpeg);
    Map<UUID, PlayerWebcamData> feeds = OtherPlayerWebcamManager.getAllPlayerWebcams();
    client.runTasks();
    assertFalse(feeds.containsKey(stale));
    assertTrue(feeds.containsKey(refreshed));
    // The refreshed feed's texture has been uploaded.
    assertNotNull(feeds.get(refreshed).getTexture().shown);
  }
}
