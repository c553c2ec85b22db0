package net.minecraft;

/** Stand-in for the game's options: only the camera perspective. */
public class class_315 {
  public class_5498 perspective = class_5498.field_26664;

  public class_5498 method_31044() {
    return perspective;
  }
}
