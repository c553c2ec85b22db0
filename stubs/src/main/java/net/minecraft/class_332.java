package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's draw context: what is drawn is kept as lines of text, and each text's top row. */
public class class_332 {
  public final List<String> lines = new ArrayList<>();
  public final List<Integer> rows = new ArrayList<>();

  /**
   * Only the text and its row are kept, and x and color are ignored; the game draws the text.
   */
  public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
    lines.add(text.getString());
    rows.add(y);
  }
}
