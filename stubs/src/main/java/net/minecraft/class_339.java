package net.minecraft;

/** Stand-in for the game's widget: its message and the rows it covers, from y to y + height. */
public class class_339 {
  public class_2561 message;
  public int y, height;

  public void method_25355(class_2561 message) {
    this.message = message;
  }
}
