package net.minecraft;

/** Stand-in for the game's button; it is its own builder. */
public class class_4185 extends class_339 {
  private final class_4241 onPress;

  private class_4185(class_2561 message, class_4241 onPress) {
    this.message = message;
    this.onPress = onPress;
  }

  public static class_4185 method_46430(class_2561 message, class_4241 onPress) {
    return new class_4185(message, onPress);
  }

  /**
   * x and width are dropped here, while the game's button keeps them.
   */
  public class_4185 method_46434(int x, int y, int width, int height) {
    this.y = y;
    this.height = height;
    return this;
  }

  public class_4185 method_46431() {
    return this;
  }

  /** A click on the button. */
  public void press() {
    onPress.onPress(this);
  }

  public interface class_4241 {
    void onPress(class_4185 button);
  }
}
