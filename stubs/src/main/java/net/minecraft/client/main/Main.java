package net.minecraft.client.main;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

/** Stand-in for the game's client with its mod loader: loads the mods named in fabric.mod.json. */
public class Main {
  public static void main(String[] args) throws Exception {
    loadMods();
  }

  /** Creates each client entrypoint that fabric.mod.json names and calls its onInitializeClient. */
  public static void loadMods() throws Exception {
    try (Reader json = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
      for (JsonElement entrypoint : JsonParser.parseReader(json).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
        ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
      }
    }
  }
}
