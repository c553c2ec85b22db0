package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's screen: a title and the widgets added to it. */
public class class_437 {
  private final class_2561 title;
  protected int field_22789, field_22790;
  protected final class_327 field_22793 = new class_327();
  public final List<class_339> widgets = new ArrayList<>();

  protected class_437(class_2561 title) {
    this.title = title;
  }

  protected void method_25426() {}

  protected void method_37063(class_339 widget) {
    widgets.add(widget);
  }

  protected void method_37067() {
    widgets.clear();
  }

  public void method_25419() {
    class_310.method_1551().method_1507(null);
  }

  public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    // Each widget's label is only recorded here, in brackets, where the game's screen actually
    // draws its widgets.
    widgets.forEach(widget -> context.lines.add("[" + widget.message.getString() + "]"));
  }

  public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

  public class_2561 method_25440() {
    return title;
  }

  public boolean method_25421() {
    return true;
  }
}
