package net.minecraft;

import java.util.UUID;

/** Stand-in for the game's player: an id standing at a position, 1.8 blocks tall. */
public record class_1657(UUID uuid, class_243 pos) {
  public class_243 method_30950(float delta) {
    return pos;
  }

  public float method_17682() {
    return 1.8F;
  }
}
