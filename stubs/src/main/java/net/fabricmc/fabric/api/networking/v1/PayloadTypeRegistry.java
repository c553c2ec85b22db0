package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Stand-in for Fabric's payload type registry: the codec of each payload id, one registry a direction. */
public final class PayloadTypeRegistry {
  private static final PayloadTypeRegistry S2C = new PayloadTypeRegistry(), C2S = new PayloadTypeRegistry();
  public final Map<class_8710.class_9154<?>, class_9139<? super class_9129, ?>> codecs = new HashMap<>();

  public static PayloadTypeRegistry playS2C() {
    return S2C;
  }

  public static PayloadTypeRegistry playC2S() {
    return C2S;
  }

  /**
   * A repeated id replaces its codec here, whereas Fabric throws.
   */
  public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
    codecs.put(id, codec);
  }
}
