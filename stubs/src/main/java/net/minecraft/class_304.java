package net.minecraft;

/** Stand-in for the game's key binding: counts the presses queued on its key. */
public class class_304 {
  public final String name;
  public final int code;
  private int presses;

  public class_304(String name, class_3675.class_307 type, int code, String category) {
    this.name = name;
    this.code = code;
  }

  /** A press of the key, as the keyboard queues it. */
  public void press() {
    presses++;
  }

  public boolean method_1436() {
    if (presses == 0) return false;
    presses--;
    return true;
  }
}
