/*
 * Starts one client with a webcam that serves a folder's frame. The ordered tests check, in turn:
 * registration, the round texture made from the frame, the quad drawn above the local player, the
 * settings screen, that no frames are sent, and that quitting releases the camera. Later tests
 * depend on earlier ones, for example on the screen being closed and the camera being back on.
 */
package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import my.prilerio.webcammod.network.WebcamPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_1011;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** One client in singleplayer, loaded as the game loads it, with a webcam that serves the frames of a folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SingleplayerTest {
  static final class_310 client = class_310.method_1551();
  /**
   * The texture the local camera's frames are uploaded to.
   */
  static final class_2960 video = class_2960.method_60655("webcammod", "video");
  @TempDir static Path frames;

  @BeforeAll
  static void join() throws Exception {
    // RGB 0x112233 should come back as ABGR 0xFF332211, opaque with red in the low byte.
    TestSupport.writeFrame(frames, 0x112233);
    Main.start("--webcam", frames.toString());
  }

  @Test
  @Order(0)
  void loadingThroughFabricModJsonRegistersKeyPayloadAndListeners() {
    // The mod's only key binding, recorded by the stub helper.
    class_304 key = KeyBindingHelper.KEYS.get(0);
    assertEquals(List.of("key.webcammod.open_settings", GLFW.GLFW_KEY_K), List.of(key.name, key.code));
    assertEquals("webcammod:main", WebcamPayload.ID.id().toString());
    assertTrue(PayloadTypeRegistry.playS2C().codecs.containsKey(WebcamPayload.ID));
    assertTrue(PayloadTypeRegistry.playC2S().codecs.containsKey(WebcamPayload.ID));
    assertTrue(ClientPlayNetworking.RECEIVERS.containsKey(WebcamPayload.ID));
    // Exactly one listener for each event, so registering twice would fail here.
    assertEquals(List.of(1, 1, 1, 1), List.of(ClientTickEvents.END_CLIENT_TICK.listeners.size(), ClientPlayConnectionEvents.JOIN.listeners.size(),
        ClientPlayConnectionEvents.DISCONNECT.listeners.size(), WorldRenderEvents.AFTER_ENTITIES.listeners.size()));
  }

  @Test
  @Order(1)
  void capturesEachFrameIntoARoundTexture() throws Exception {
    TestSupport.tickUntil(() -> client.method_1531().textures.containsKey(video));
    class_1011 shown = client.method_1531().textures.get(video).shown;
    assertEquals(List.of(320, 240), List.of(shown.method_4307(), shown.method_4323()));
    assertEquals(0xFF332211, shown.getPixel(160, 120));
    // The corner lies outside the circle and is fully transparent.
    assertEquals(0, shown.getPixel(0, 0) >>> 24);
    // 120.2 pixels from the centre, between r and r + 1: half faded
    int edge = shown.getPixel(245, 205) >>> 24;
    assertTrue(edge > 0 && edge < 255, "alpha " + edge);

    TestSupport.writeFrame(frames, 0x445566);
    // Replacing the file alone must change the texture; 0x445566 becomes 0xFF665544.
    TestSupport.tickUntil(() -> client.method_1531().textures.get(video).shown.getPixel(160, 120) == 0xFF665544);
  }

  @Test
  @Order(2)
  void drawsTheLocalQuadAboveThePlayerInThirdPersonOnly() {
    WebcamMod.setWebcamOffset(1, 2, -3);
    Main.command("view");
    Main.tick();
    class_243 pos = client.field_1724.pos();
    assertEquals(
        String.format(Locale.ROOT, "quad webcammod:video at %.2f %.2f %.2f, 1.500 x 1.125%n", pos.field_1352 + 1, pos.field_1351 + 1.8 + 0.5 + 2, pos.field_1350 - 3),
        Main.command("look"));

    WebcamMod.resetWebcamOffset();
    Main.command("view");
    Main.tick();
    // After the view is switched back and the offsets reset, nothing is drawn.
    assertEquals("", Main.command("look"));
  }

  @Test
  @Order(3)
  void settingsScreenTogglesTheCameraAndMovesTheOffsets() {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Outgoing payloads are captured in memory instead of going to a server.
    ClientPlayNetworking.connection = new DataOutputStream(sent);
    Main.command("press K");
    Main.tick();
    assertTrue(Main.command("look").startsWith("WebCam Settings\n"));
    // On the 427 x 240 screen no text (9 rows high) or widget lies on another widget.
    class_332 drawn = new class_332();
    client.screen.method_25394(drawn, 0, 0, 0);
    for (class_339 widget : client.screen.widgets) {
      // A row of text overlaps a widget unless it ends at or above the widget's top, or starts at
      // or below its bottom.
      for (int row : drawn.rows) assertTrue(row + 9 <= widget.y || row >= widget.y + widget.height, "text at " + row);
      for (class_339 other : client.screen.widgets) assertTrue(other == widget || other.y + other.height <= widget.y || other.y >= widget.y + widget.height, other.message.getString());
    }

    Main.command("click WebCam: ON");
    assertTrue(Main.command("look").contains("[WebCam: OFF]"));
    assertNull(WebcamMod.activeCam);
    // Switching off tells the server even in singleplayer.
    assertTrue(sent.toString(StandardCharsets.UTF_8).contains("WEBCAM_DISABLE"));
    Main.command("click WebCam: OFF");
    assertTrue(WebcamMod.activeCam.isOpen());

    Main.command("slide X 0.75");
    Main.command("slide Y 0.25");
    Main.command("slide Z 1");
    // The three readings fit a slider range of -10 to 10, where slider value v gives v × 20 − 10:
    // 0.75 gives 5, 0.25 gives -5 and 1 gives 10.
    assertEquals(List.of(5.0F, -5.0F, 10.0F), List.of(WebcamMod.offsetX, WebcamMod.offsetY, WebcamMod.offsetZ));
    assertTrue(Main.command("look").contains("[X: 5.0]\n[Y: -5.0]\n[Z: 10.0]\n"));

    Main.command("click Сбросить позицию");
    assertEquals(List.of(0.0F, 0.0F, 0.0F), List.of(WebcamMod.offsetX, WebcamMod.offsetY, WebcamMod.offsetZ));
    assertTrue(Main.command("look").contains("[X: 0.0]\n[Y: 0.0]\n[Z: 0.0]\n"));

    Main.command("click Готово");
    assertNull(client.screen);
  }

  @Test
  @Order(4)
  void sendsNoFrameInSingleplayer() throws Exception {
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // A fresh capture, so only bytes sent during these ticks count.
    ClientPlayNetworking.connection = new DataOutputStream(sent);
    for (int i = 0; i < 5; i++) {
      Main.tick();
      // The sleeps give the camera time between ticks to produce frames that could be sent.
      Thread.sleep(50);
    }
    assertFalse(sent.toString(StandardCharsets.UTF_8).contains("WEBCAM_DATA"));
  }

  @Test
  @Order(5)
  void quitReleasesTheCamera() {
    // Quitting must close the camera.
    Main.command("quit");
    assertNull(WebcamMod.activeCam);
  }
}
