package net.minecraft.client.main;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import com.github.sarxos.webcam.WebcamResolution;

/**
 * Stand-in for a webcam: a driver with one device that serves the image files of a folder in turn,
 * scaled to the size set, as RGB images. Without a folder it lists no device.
 */
public class FolderWebcamDriver implements WebcamDriver {
  private final Path folder;

  public FolderWebcamDriver(Path folder) {
    this.folder = folder;
  }

  @Override
  public List<WebcamDevice> getDevices() {
    return folder == null ? List.of() : List.of(new Device());
  }

  @Override
  public boolean isThreadSafe() {
    return true;
  }

  private class Device implements WebcamDevice {
    private Dimension size = WebcamResolution.QVGA.getSize();
    private boolean open;
    private int next;

    @Override
    public String getName() {
      // The library locks a webcam by its name, so each folder is a device of its own.
      return "Folder webcam " + folder.toAbsolutePath();
    }

    @Override
    public Dimension[] getResolutions() {
      return new Dimension[] {WebcamResolution.QVGA.getSize(), WebcamResolution.VGA.getSize()};
    }

    @Override
    public Dimension getResolution() {
      return size;
    }

    @Override
    public void setResolution(Dimension size) {
      this.size = size;
    }

    @Override
    public BufferedImage getImage() {
      try (Stream<Path> files = Files.list(folder)) {
        List<Path> frames = files.sorted().toList();
        if (frames.isEmpty()) return null;
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        image.createGraphics().drawImage(ImageIO.read(frames.get(next++ % frames.size()).toFile()), 0, 0, size.width, size.height, null);
        return image;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    @Override
    public void open() {
      open = true;
    }

    @Override
    public void close() {
      open = false;
    }

    @Override
    public void dispose() {}

    @Override
    public boolean isOpen() {
      return open;
    }
  }
}
