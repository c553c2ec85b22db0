package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Stand-in for the game's client: its state and its task queue; net.minecraft.client.main.Main runs it. */
public class class_310 {
  private static final class_310 INSTANCE = new class_310();
  private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  private final class_1060 textures = new class_1060();
  public class_1657 field_1724;
  public class_638 field_1687;
  public final class_315 field_1690 = new class_315();
  public class_437 screen;
  public boolean integratedServer;

  public static class_310 method_1551() {
    return INSTANCE;
  }

  public class_1060 method_1531() {
    return textures;
  }

  public void method_1507(class_437 screen) {
    this.screen = screen;
    if (screen == null) return;
    screen.field_22789 = 427;
    screen.field_22790 = 240;
    screen.method_25426();
  }

  public boolean method_1496() {
    return integratedServer;
  }

  public void execute(Runnable task) {
    tasks.add(task);
  }

  /** Runs the queued tasks in order, those that they queue included. */
  public void runTasks() {
    for (Runnable task; (task = tasks.poll()) != null; ) task.run();
  }
}
