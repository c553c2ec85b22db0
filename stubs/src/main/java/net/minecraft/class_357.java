package net.minecraft;

/** Stand-in for the game's slider: a value from 0 to 1. */
public abstract class class_357 extends class_339 {
  protected double field_22753;

  public class_357(int x, int y, int width, int height, class_2561 message, double value) {
    this.message = message;
    this.y = y;
    this.height = height;
    this.field_22753 = value;
  }

  /** A drag to the value: it is set, applied, and the message updated. */
  public void slideTo(double value) {
    // The value is not clamped to 0..1 here, unlike the game's slider, which clamps it.
    field_22753 = value;
    method_25344();
    method_25346();
  }

  protected abstract void method_25346();

  protected abstract void method_25344();
}
