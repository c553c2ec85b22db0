package net.minecraft;

/** Stand-in for the game's vertex consumer provider. */
public interface class_4597 {
  class_4588 getBuffer(class_1921 layer);
}
