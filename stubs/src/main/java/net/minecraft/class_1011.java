package net.minecraft;

/** Stand-in for the game's native image: width x height pixels in ABGR, held in memory. */
public class class_1011 {
  private final int width, height;
  final int[] pixels;

  public class_1011(int width, int height, boolean useStb) {
    this.width = width;
    this.height = height;
    this.pixels = new int[width * height];
  }

  public void method_4305(int x, int y, int abgr) {
    pixels[y * width + x] = abgr;
  }

  public int getPixel(int x, int y) {
    return pixels[y * width + x];
  }

  public int method_4307() {
    return width;
  }

  public int method_4323() {
    return height;
  }

  public void close() {}
}
