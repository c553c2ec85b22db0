package net.minecraft;

/** Stand-in for the game's widget: only its message. */
public class class_339 {
  public class_2561 message;

  public void method_25355(class_2561 message) {
    this.message = message;
  }
}
