package net.minecraft.client.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.github.sarxos.webcam.Webcam;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5498;
import net.minecraft.class_638;

import org.joml.Vector3f;

/**
 * Stand-in for the game's client with its mod loader. Args: [--server HOST:PORT] [--webcam DIR].
 * It loads the mods named in fabric.mod.json, joins the server (without --server, the server
 * stand-in started in-process as its integrated server), then runs 20 ticks a second and the
 * commands typed on standard input: press K, click LABEL, slide LABEL 0..1, view, look, quit.
 */
public class Main {
  private static final class_310 client = class_310.method_1551();
  private static Socket socket;
  private static List<class_4588> drawn = List.of();
  private static boolean running = true;

  /**
   * The game's entry point parses launcher options and opens a window; this one runs without a
   * window, driving ticks and typed console commands itself.
   */
  public static void main(String[] args) throws Exception {
    start(args);
    PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    Queue<String> typed = new ConcurrentLinkedQueue<>();
    Thread keyboard = new Thread(() -> new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(typed::add));
    keyboard.setDaemon(true);
    keyboard.start();
    while (running) {
      tick();
      for (String line; (line = typed.poll()) != null; ) out.print(command(line));
      Thread.sleep(50);
    }
    System.exit(0);
  }

  /** Loads the mods, sets the webcam, joins the server as a player and fires JOIN. */
  public static void start(String... args) throws Exception {
    List<String> options = List.of(args);
    loadMods();
    int webcam = options.indexOf("--webcam");
    Webcam.setDriver(new FolderWebcamDriver(webcam < 0 ? null : Path.of(options.get(webcam + 1))));
    int server = options.indexOf("--server");
    client.integratedServer = server < 0;
    if (server < 0) {
      socket = new Socket(InetAddress.getLoopbackAddress(), net.minecraft.server.Main.start(0).getLocalPort());
    } else {
      String address = options.get(server + 1);
      int colon = address.lastIndexOf(':');
      socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }
    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    ClientPlayNetworking.connection = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    client.field_1724 = readPlayer(in);
    client.field_1687 = new class_638(new HashMap<>());
    client.field_1687.players().put(client.field_1724.uuid(), client.field_1724);
    Thread reader = new Thread(() -> listen(in));
    reader.setDaemon(true);
    reader.start();
    ClientPlayConnectionEvents.JOIN.listeners.forEach(listener -> listener.onPlayReady(null, null, client));
  }

  /** Creates each client entrypoint that fabric.mod.json names and calls its onInitializeClient. */
  private static void loadMods() throws Exception {
    try (Reader json = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
      for (JsonElement entrypoint : JsonParser.parseReader(json).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
        ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
      }
    }
  }

  private static class_1657 readPlayer(DataInputStream in) throws IOException {
    return new class_1657(UUID.fromString(in.readUTF()), new class_243(in.readDouble(), in.readDouble(), in.readDouble()));
  }

  /** Reads the server's frames until it closes; each takes effect on the client thread. */
  private static void listen(DataInputStream in) {
    try {
      while (true) {
        switch (in.readUTF()) {
          case "PLAYER" -> {
            class_1657 player = readPlayer(in);
            client.execute(() -> client.field_1687.players().put(player.uuid(), player));
          }
          case "LEFT" -> {
            UUID id = UUID.fromString(in.readUTF());
            client.execute(() -> client.field_1687.players().remove(id));
          }
          default -> {
            String channel = in.readUTF();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            ClientPlayNetworking.receive(channel, payload);
          }
        }
      }
    } catch (IOException closed) {
      client.execute(Main::disconnect);
    }
  }

  /** Leaves the world once: DISCONNECT fires, the player and world are gone, and what that queued runs. */
  private static void disconnect() {
    if (socket.isClosed()) return;
    ClientPlayConnectionEvents.DISCONNECT.listeners.forEach(listener -> listener.onPlayDisconnect(null, client));
    client.field_1724 = null;
    client.field_1687 = null;
    try {
      socket.close();
    } catch (IOException ignored) {
    }
    client.runTasks();
  }

  /** One tick: the queued tasks, END_CLIENT_TICK, and, in a world, one frame drawn by AFTER_ENTITIES. */
  public static void tick() {
    client.runTasks();
    ClientTickEvents.END_CLIENT_TICK.listeners.forEach(listener -> listener.onEndTick(client));
    List<class_4588> quads = new ArrayList<>();
    drawn = quads;
    if (client.field_1687 == null) return;
    class_243 camera = client.field_1724.pos();
    // The matrix stack starts at the camera, so each vertex lands in world space.
    class_4587 matrices = new class_4587();
    matrices.method_22904(camera.field_1352, camera.field_1351, camera.field_1350);
    // The camera sits at the player's position with yaw 0 and a tick delta of 1 on every frame,
    // where the game puts it at eye height, turns it with the view and passes the partial tick.
    WorldRenderContext context = new WorldRenderContext(new class_4184(camera, 0), partial -> 1, matrices, layer -> {
      class_4588 quad = new class_4588(layer.texture());
      quads.add(quad);
      return quad;
    });
    WorldRenderEvents.AFTER_ENTITIES.listeners.forEach(listener -> listener.afterEntities(context));
  }

  /** Runs one typed command and returns what it prints. */
  public static String command(String line) {
    String[] words = line.trim().split(" ");
    String rest = line.trim().substring(words[0].length()).trim();
    try {
      switch (words[0]) {
        case "press" -> KeyBindingHelper.KEYS.stream().filter(key -> key.code == rest.toUpperCase().charAt(0)).forEach(key -> key.press());
        case "click" -> ((class_4185) widget(rest)).press();
        case "slide" -> ((class_357) widget(rest.substring(0, rest.lastIndexOf(' ')))).slideTo(Double.parseDouble(words[words.length - 1]));
        // Only the two perspectives kept here are swapped, while the game's key cycles through
        // three, including third person facing the player.
        case "view" -> client.field_1690.perspective = client.field_1690.perspective == class_5498.field_26664 ? class_5498.field_26665 : class_5498.field_26664;
        case "look" -> {
          return look();
        }
        case "quit" -> {
          disconnect();
          running = false;
        }
        default -> {
          return "Commands: press K, click LABEL, slide LABEL 0..1, view, look, quit\n";
        }
      }
    } catch (RuntimeException e) {
      return "Can't " + line + ": " + e + "\n";
    }
    return "";
  }

  private static class_339 widget(String labelStart) {
    return client.screen.widgets.stream().filter(widget -> widget.message.getString().startsWith(labelStart)).findFirst().orElseThrow();
  }

  /** The open screen's texts and widget labels, then each quad drawn: texture, centre, width x height. */
  private static String look() {
    StringBuilder out = new StringBuilder();
    if (client.screen != null) {
      class_332 context = new class_332();
      client.screen.method_25394(context, 0, 0, 0);
      context.lines.forEach(text -> out.append(text).append('\n'));
    }
    for (class_4588 quad : drawn) {
      List<Vector3f> corners = quad.vertices;
      Vector3f centre = new Vector3f(corners.get(0)).add(corners.get(2)).mul(0.5F);
      out.append(String.format(Locale.ROOT, "quad %s at %.2f %.2f %.2f, %.3f x %.3f%n", quad.texture, centre.x, centre.y, centre.z,
          corners.get(0).distance(corners.get(1)), corners.get(1).distance(corners.get(2))));
    }
    return out.toString();
  }
}
