package net.minecraft;

/** Stand-in for the game's tick counter: how much of the tick has passed. */
public interface class_9779 {
  float method_60637(boolean ignoreFreeze);
}
