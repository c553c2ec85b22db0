package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.main.Main;

/** What the tests share: frames of one colour, and ticking the client until something shows. */
final class TestSupport {
  static byte[] image(int rgb, int width, int height, String format) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    int[] pixels = new int[width * height];
    Arrays.fill(pixels, rgb);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(image, format, bytes);
    return bytes.toByteArray();
  }

  /** Puts one 320x240 frame in the webcam's folder, replacing the one there at once. */
  static void writeFrame(Path folder, int rgb) throws IOException {
    Path file = Files.write(Files.createTempFile("frame", ".png"), image(rgb, 320, 240, "png"));
    Files.move(file, folder.resolve("frame.png"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  static void tickUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Main.tick();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }
}
