package my.prilerio.webcammod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import my.prilerio.webcammod.network.WebcamPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class LoadTest {
  @Test
  void loadingThroughFabricModJsonRegistersKeyPayloadAndListeners() throws Exception {
    Main.loadMods();

    assertEquals(1, KeyBindingHelper.KEYS.size());
    assertEquals("key.webcammod.open_settings", KeyBindingHelper.KEYS.get(0).name);
    assertEquals(GLFW.GLFW_KEY_K, KeyBindingHelper.KEYS.get(0).code);
    assertEquals("webcammod:main", WebcamPayload.ID.id().toString());
    assertTrue(PayloadTypeRegistry.playS2C().codecs.containsKey(WebcamPayload.ID));
    assertTrue(PayloadTypeRegistry.playC2S().codecs.containsKey(WebcamPayload.ID));
    assertTrue(ClientPlayNetworking.RECEIVERS.containsKey(WebcamPayload.ID));
    assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners.size());
    assertEquals(1, ClientPlayConnectionEvents.JOIN.listeners.size());
    assertEquals(1, ClientPlayConnectionEvents.DISCONNECT.listeners.size());
    assertEquals(1, WorldRenderEvents.AFTER_ENTITIES.listeners.size());
  }
}
