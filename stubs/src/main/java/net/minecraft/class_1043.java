package net.minecraft;

import java.util.function.Supplier;

/** Stand-in for the game's texture over a native image: an upload copies the image into what is shown. */
public class class_1043 {
  private class_1011 image;
  /** What the texture shows: the image as of the last upload, none once closed. */
  public class_1011 shown;

  public class_1043(Supplier<String> name, class_1011 image) {
    this.image = image;
  }

  public void method_4524() {
    shown = new class_1011(image.method_4307(), image.method_4323(), false);
    System.arraycopy(image.pixels, 0, shown.pixels, 0, image.pixels.length);
  }

  public class_1011 method_4525() {
    return image;
  }

  public void method_4526(class_1011 image) {
    this.image = image;
  }

  public void close() {
    shown = null;
  }
}
