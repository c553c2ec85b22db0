package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric's world render events: only the one after entities. */
public final class WorldRenderEvents {
  public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>();

  public interface AfterEntities {
    void afterEntities(WorldRenderContext context);
  }
}
