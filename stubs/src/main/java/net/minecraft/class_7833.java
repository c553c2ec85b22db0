package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for the game's rotation axes: only +Y. */
public interface class_7833 {
  class_7833 field_40716 = degrees -> new Quaternionf().rotationY((float) Math.toRadians(degrees));

  Quaternionf rotationDegrees(float degrees);
}
