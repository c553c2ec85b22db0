/*
 * Starts a client with no webcam folder and checks that ticking it opens no camera, registers no
 * video texture and prints no exception.
 */
package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class NoWebcamTest {
  @Test
  void withoutAWebcamTheClientGoesOnAndNothingThrows() throws Exception {
    Main.start();
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    // Standard error is captured only after `start`, so only errors from the ticks are checked.
    System.setErr(new PrintStream(errors, true));
    for (int i = 0; i < 3; i++) Main.tick();
    assertNull(WebcamMod.activeCam);
    assertFalse(class_310.method_1551().method_1531().textures.containsKey(class_2960.method_60655("webcammod", "video")));
    assertFalse(errors.toString().contains("Exception"), errors.toString());
  }
}
