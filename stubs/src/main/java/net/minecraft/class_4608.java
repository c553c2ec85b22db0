package net.minecraft;

/** Stand-in for the game's overlay texture: only the default overlay. */
public class class_4608 {
  public static final int field_21444 = 0;
}
