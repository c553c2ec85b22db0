package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.client.main.Main;

/** What the tests share: frames of one colour, payloads, and ticking the client until something shows. */
final class TestSupport {
  /** A payload framed as the mod frames it: each string after its length, other fields as they are. */
  static byte[] payload(Object... fields) {
    ByteBuf buf = Unpooled.buffer();
    for (Object field : fields) {
      // Strings must be ASCII, because the length written is a count of chars, not of bytes.
      if (field instanceof String text) buf.writeInt(text.length()).writeBytes(text.getBytes(StandardCharsets.UTF_8));
      else if (field instanceof Integer number) buf.writeInt(number);
      else if (field instanceof Float number) buf.writeFloat(number);
      else if (field instanceof Double number) buf.writeDouble(number);
      else buf.writeBytes((byte[]) field);
    }
    return ByteBufUtil.getBytes(buf);
  }

  static String readString(ByteBuf buf) {
    // Reads a string as payload writes it: its length, then its UTF-8 bytes.
    return buf.readCharSequence(buf.readInt(), StandardCharsets.UTF_8).toString();
  }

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
    // The frame is written elsewhere first and moved in atomically, so the webcam never reads a
    // half-written file.
    Path file = Files.write(Files.createTempFile("frame", ".png"), image(rgb, 320, 240, "png"));
    Files.move(file, folder.resolve("frame.png"), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
  }

  static void tickUntil(BooleanSupplier done) throws InterruptedException {
    // At most 100 ticks 50 ms apart, about 5 seconds, before the assertion fails.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Main.tick();
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }
}
