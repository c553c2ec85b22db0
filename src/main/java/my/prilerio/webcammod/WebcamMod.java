/*
 * Captures frames from the default webcam on each client tick, cuts them into a circle, writes
 * them into a texture and draws that texture as a quad above the local player, and draws remote
 * players' frames from OtherPlayerWebcamManager the same way. onInitializeClient wires everything
 * up: a key binding that opens WebcamSettingsScreen, join and disconnect hooks into NetworkHandler
 * and OtherPlayerWebcamManager, a tick handler that starts, feeds or stops the camera, and a world
 * render hook. The enabled flag, offsets, activeCam and texId are static fields shared with the
 * settings screen, while tex, img, camW and camH are instance state that startCam sets up.
 * grabAndSend and the local quad need a successful startCam first.
 */
package my.prilerio.webcammod;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamResolution;

import my.prilerio.webcammod.network.NetworkHandler;
import my.prilerio.webcammod.network.OtherPlayerWebcamManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_5498;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public class WebcamMod implements ClientModInitializer {
  public static final String MODID = "webcammod";
  /**
   * Set in onInitializeClient; WebcamSettingsScreen reaches startCam and stopCam through it, so it
   * is null until initialization has run.
   */
  public static WebcamMod INSTANCE;
  public static class_304 openSettingsKey;
  public static boolean webcamEnabled = true;
  /**
   * Offsets in blocks added to the local quad's position; WebcamSettingsScreen writes them
   * directly, and its sliders cover -10 to +10.
   */
  public static float offsetX = 0.0F;
  public static float offsetY = 0.0F;
  public static float offsetZ = 0.0F;

  public static Webcam activeCam;
  /**
   * Null whenever no local texture is registered, and renderWebcams checks it before drawing the
   * local quad.
   */
  public static class_2960 texId;
  private class_1043 tex;
  private class_1011 img;
  /**
   * Frame size read from the opened camera; the mask loop and the local quad's aspect both use it.
   */
  private int camW, camH;

  @Override
  public void onInitializeClient() {
    INSTANCE = this;

    openSettingsKey =
        KeyBindingHelper.registerKeyBinding(
            new class_304(
                "key.webcammod.open_settings", class_3675.class_307.field_1668, GLFW.GLFW_KEY_K, "key.categories.webcammod"));

    NetworkHandler.registerClientNetworking();
    // Each join asks NetworkHandler for nearby webcams.
    ClientPlayConnectionEvents.JOIN.register((h, s, c) -> NetworkHandler.requestNearbyWebcams());

    ClientPlayConnectionEvents.DISCONNECT.register(
        (h, c) -> {
          // On disconnect the remote frames are dropped and the local camera is closed.
          OtherPlayerWebcamManager.cleanup();
          stopCam();
        });

    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          // The loop opens a fresh WebcamSettingsScreen once for each true result of method_1436.
          while (openSettingsKey.method_1436()) {
            client.method_1507(new WebcamSettingsScreen());
          }

          if (!webcamEnabled) {
            if (activeCam != null) stopCam();
            return;
          }
          // If either field_1724 or field_1687 is null the camera is closed, and the first tick
          // with both set reopens it through startCam.
          if (client.field_1724 == null || client.field_1687 == null) {
            stopCam();
            return;
          }
          // A failed start leaves activeCam null, so opening is retried on every tick while
          // enabled, and there is no frame to grab until then.
          if (activeCam == null) startCam();
          if (activeCam != null) grabAndSend();
        });

    WorldRenderEvents.AFTER_ENTITIES.register(this::renderWebcams);
  }

  public void startCam() {
    try {
      // getDefault may return null, in which case nothing is opened and no texture is registered.
      activeCam = Webcam.getDefault();
      if (activeCam == null) return;
      activeCam.setViewSize(WebcamResolution.QVGA.getSize());
      activeCam.open(true);
      // img is allocated to exactly the opened camera's size, and grabAndSend relies on that when
      // it writes every pixel.
      camW = activeCam.getViewSize().width;
      camH = activeCam.getViewSize().height;
      img = new class_1011(camW, camH, false);
      tex = new class_1043(() -> MODID + "_video", img);
      // The id is the same on every start, so each restart registers a new texture under the same
      // id.
      texId = class_2960.method_60655(MODID, "video");
      class_310.method_1551().method_1531().method_4616(texId, tex);
    } catch (Throwable t) {
      t.printStackTrace();
      activeCam = null;
    }
  }

  /**
   * Each step checks for null first, so this can run on every tick while disabled or without a
   * world; clearing texId makes renderWebcams skip the local quad.
   */
  public void stopCam() {
    if (activeCam != null && activeCam.isOpen()) activeCam.close();
    activeCam = null;
    if (tex != null) {
      try {
        // A failure in close is ignored, so tex and texId are still cleared.
        tex.close();
      } catch (Exception ignored) {
      }
      tex = null;
      texId = null;
    }
  }

  public static void setWebcamOffset(float x, float y, float z) {
    offsetX = x;
    offsetY = y;
    offsetZ = z;
  }

  /**
   * Returns a new vector on each call, built from the current static offsets.
   */
  public static class_243 getWebcamOffset() {
    return new class_243(offsetX, offsetY, offsetZ);
  }

  public static void resetWebcamOffset() {
    offsetX = 0.0F;
    offsetY = 0.0F;
    offsetZ = 0.0F;
  }

  private void grabAndSend() {
    try {
      var bi = activeCam.getImage();
      if (bi == null) return;

      // Cut the frame into a circle with a one-pixel soft edge
      int r = Math.min(camW, camH) / 2;
      // With a 320x240 frame, r is 120 and the centre is (160,120); a pixel 120.5 from the centre
      // gets alpha (int)(255*0.5) = 127, and one beyond 121 gets 0.
      int cx = camW / 2, cy = camH / 2;
      for (int y = 0; y < camH; y++) {
        for (int x = 0; x < camW; x++) {
          int dx = x - cx, dy = y - cy;
          double dist = Math.sqrt(dx * dx + dy * dy);
          int alpha = dist <= r ? 0xFF : (dist <= r + 1 ? (int) (255 * (r + 1 - dist)) : 0x00);

          // argbToAbgr swaps red and blue; the low 24 bits keep that colour and the top byte is
          // replaced by the mask alpha.
          int abgr = argbToAbgr(bi.getRGB(x, y));
          img.method_4305(x, y, (alpha << 24) | (abgr & 0x00FFFFFF));
        }
      }
      // Runs once per frame, after every pixel of img has been written.
      tex.method_4524();

      if (!class_310.method_1551().method_1496()) {
        // What gets sent is the unmasked bi, not the circular img.
        NetworkHandler.sendWebcamData(bi);
      }

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * For example 0xFF112233 becomes 0xFF332211; alpha and green stay in place.
   */
  private static int argbToAbgr(int argb) {
    int a = (argb >>> 24) & 0xFF;
    int r = (argb >>> 16) & 0xFF;
    int g = (argb >>> 8) & 0xFF;
    int b = argb & 0xFF;
    return (a << 24) | (b << 16) | (g << 8) | r;
  }

  private void renderWebcams(WorldRenderContext ctx) {
    var mc = class_310.method_1551();
    class_243 camPos = ctx.camera().method_19326();
    float delta = ctx.tickCounter().method_60637(false);

    // The local quad needs the flag on, a running camera, a registered texture and a perspective
    // other than field_26664.
    if (webcamEnabled
        && activeCam != null
        && texId != null
        && mc.field_1690.method_31044() != class_5498.field_26664) {
      var you = mc.field_1724;
      class_243 youPos = you.method_30950(delta);
      // The quad's centre is the interpolated position raised by the player's height plus 0.5,
      // with the offsets added.
      class_243 pos =
          new class_243(
              youPos.field_1352 + offsetX,
              youPos.field_1351 + you.method_17682() + 0.5 + offsetY,
              youPos.field_1350 + offsetZ);
      renderQuad(ctx, camPos, pos, texId, camW, camH);
    }

    // Remote quads are drawn only when method_1496 is false, the same condition under which
    // grabAndSend sends frames.
    if (!mc.method_1496()) {
      OtherPlayerWebcamManager.getAllPlayerWebcams()
          .values()
          .forEach(
              data -> {
                class_2960 otherTexId = data.getTextureId();
                // Entries with no texture yet, or whose player method_18470 does not find, are
                // skipped for this frame.
                if (otherTexId == null) return;

                var other = mc.field_1687.method_18470(data.getPlayerId());
                if (other == null) return;

                class_243 oPos = other.method_30950(delta);
                class_243 pos =
                    new class_243(
                        oPos.field_1352 + data.getOffsetX(),
                        oPos.field_1351 + other.method_17682() + 0.5 + data.getOffsetY(),
                        oPos.field_1350 + data.getOffsetZ());
                class_1043 otherTex = data.getTexture();
                // Remote quads take their aspect from the size of the image held in each player's
                // texture.
                renderQuad(
                    ctx,
                    camPos,
                    pos,
                    otherTexId,
                    otherTex.method_4525().method_4307(),
                    otherTex.method_4525().method_4323());
              });
    }
  }

  private void renderQuad(WorldRenderContext ctx, class_243 camPos, class_243 worldPos, class_2960 id, int texW, int texH) {
    class_4587 ms = ctx.matrixStack();
    // This push is matched by the pop at the end, so the matrix is left as it was for later
    // rendering.
    ms.method_22903();
    // The translation is the difference from camPos, so the quad is placed relative to the camera.
    ms.method_22904(
        worldPos.field_1352 - camPos.field_1352,
        worldPos.field_1351 - camPos.field_1351,
        worldPos.field_1350 - camPos.field_1350);
    // Rotating by the negated camera angle about field_40716 turns the quad along with the camera.
    ms.method_22907(class_7833.field_40716.rotationDegrees(-ctx.camera().method_19330()));

    Matrix4f m = ms.method_23760().method_23761();
    class_4588 vc = ctx.consumers().getBuffer(class_1921.method_23580(id));

    float halfBase = 0.75f;
    // The longer side is always 1.5 blocks: 320x240 gives aspect 1.333, halfX 0.75 and halfY
    // 0.5625, while 240x320 gives halfX 0.5625 and halfY 0.75.
    float aspect = (float) texW / texH;
    float halfX = aspect >= 1f ? halfBase : halfBase * aspect;
    float halfY = aspect >= 1f ? halfBase / aspect : halfBase;

    // Vertices go top-left, top-right, bottom-right, bottom-left with UVs (0,0) to (1,1), so the
    // image's top row is drawn at the top.
    vc
      .method_22918(m, -halfX, halfY, 0)
      .method_22915(1.0F, 1.0F, 1.0F, 1.0F)
      .method_22913(0, 0)
      .method_22922(class_4608.field_21444)
      .method_60803(0xF000F0)
      .method_22914(0, 0, 1);
    vc
      .method_22918(m, halfX, halfY, 0)
      .method_22915(1.0F, 1.0F, 1.0F, 1.0F)
      .method_22913(1, 0)
      .method_22922(class_4608.field_21444)
      .method_60803(0xF000F0)
      .method_22914(0, 0, 1);
    vc
      .method_22918(m, halfX, -halfY, 0)
      .method_22915(1.0F, 1.0F, 1.0F, 1.0F)
      .method_22913(1, 1)
      .method_22922(class_4608.field_21444)
      .method_60803(0xF000F0)
      .method_22914(0, 0, 1);
    vc
      .method_22918(m, -halfX, -halfY, 0)
      .method_22915(1.0F, 1.0F, 1.0F, 1.0F)
      .method_22913(0, 1)
      .method_22922(class_4608.field_21444)
      .method_60803(0xF000F0)
      .method_22914(0, 0, 1);

    ms.method_22909();
  }
}
