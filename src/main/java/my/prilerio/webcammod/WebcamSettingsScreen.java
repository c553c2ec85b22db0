/*
 * Settings screen opened by WebcamMod's key binding, with a webcam toggle, three offset sliders, a
 * reset button and a close button. It reads and writes WebcamMod's static fields directly, so
 * changes take effect at once with no save step. The toggle also starts or stops the camera
 * through WebcamMod.INSTANCE and calls NetworkHandler when switched off. method_25426 builds every
 * widget, and the reset button runs it again to refresh them.
 */
package my.prilerio.webcammod;

import my.prilerio.webcammod.network.NetworkHandler;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public class WebcamSettingsScreen extends class_437 {
  private class_357 offsetXSlider;
  private class_357 offsetYSlider;
  private class_357 offsetZSlider;

  protected WebcamSettingsScreen() {
    super(class_2561.method_43470("WebCam Settings"));
  }

  @Override
  protected void method_25426() {
    int centerX = this.field_22789 / 2;
    // Widgets are stacked downward from this y, each 150 wide and starting 75 left of centre.
    int topY = 60;

    class_4185 toggleButton =
        class_4185.method_46430(
                class_2561.method_43470(getToggleLabel()),
                btn -> {
                  // Enabling calls startCam right away instead of waiting for the next tick, while
                  // disabling closes the camera and calls NetworkHandler.sendWebcamDisabled.
                  WebcamMod.webcamEnabled = !WebcamMod.webcamEnabled;
                  if (!WebcamMod.webcamEnabled) {
                    WebcamMod.INSTANCE.stopCam();
                    NetworkHandler.sendWebcamDisabled();
                  } else {
                    WebcamMod.INSTANCE.startCam();
                  }
                  // The label is rebuilt after the flag flips, so it shows the new state.
                  btn.method_25355(class_2561.method_43470(getToggleLabel()));
                })
            .method_46434(centerX - 75, topY, 150, 20)
            .method_46431();
    this.method_37063(toggleButton);

    int sliderStartY = topY + 40;

    // Sliders map 0..1 to an offset of -10..+10 blocks
    offsetXSlider =
        new class_357(
            centerX - 75,
            sliderStartY,
            150,
            20,
            class_2561.method_43470("X: " + String.format("%.1f", WebcamMod.offsetX)),
            (WebcamMod.offsetX + 10.0F) / 20.0F) {
          @Override
          protected void method_25346() {
            // This reverses the starting value (offset + 10) / 20: a slider at 0.25 gives -5.0,
            // and an offset of 2.5 starts the slider at 0.625.
            float value = (float) (this.field_22753 * 20.0 - 10.0);
            WebcamMod.offsetX = value;
            method_25355(class_2561.method_43470("X: " + String.format("%.1f", value)));
          }

          @Override
          protected void method_25344() {
            // Both overrides run the same code, so the offset and its one-decimal label stay in
            // step whichever hook fires.
            method_25346();
          }
        };
    this.method_37063(offsetXSlider);

    offsetYSlider =
        new class_357(
            centerX - 75,
            sliderStartY + 30,
            150,
            20,
            class_2561.method_43470("Y: " + String.format("%.1f", WebcamMod.offsetY)),
            (WebcamMod.offsetY + 10.0F) / 20.0F) {
          @Override
          protected void method_25346() {
            // Same mapping as the X slider, written to offsetY.
            float value = (float) (this.field_22753 * 20.0 - 10.0);
            WebcamMod.offsetY = value;
            method_25355(class_2561.method_43470("Y: " + String.format("%.1f", value)));
          }

          @Override
          protected void method_25344() {
            method_25346();
          }
        };
    this.method_37063(offsetYSlider);

    offsetZSlider =
        new class_357(
            centerX - 75,
            sliderStartY + 60,
            150,
            20,
            class_2561.method_43470("Z: " + String.format("%.1f", WebcamMod.offsetZ)),
            (WebcamMod.offsetZ + 10.0F) / 20.0F) {
          @Override
          protected void method_25346() {
            // Same mapping again, written to offsetZ.
            float value = (float) (this.field_22753 * 20.0 - 10.0);
            WebcamMod.offsetZ = value;
            method_25355(class_2561.method_43470("Z: " + String.format("%.1f", value)));
          }

          @Override
          protected void method_25344() {
            method_25346();
          }
        };
    this.method_37063(offsetZSlider);

    class_4185 resetButton =
        class_4185.method_46430(
                class_2561.method_43470("Сбросить позицию"),
                btn -> {
                  // All offsets become 0, which the rebuilt sliders show at their midpoint, 0.5.
                  WebcamMod.resetWebcamOffset();
                  // Rebuild the widgets so the sliders show the reset values
                  this.method_37067();
                  this.method_25426();
                })
            .method_46434(centerX - 75, sliderStartY + 80, 150, 20)
            .method_46431();
    this.method_37063(resetButton);

    // The close button is placed 40 above the bottom edge rather than under the slider stack.
    class_4185 closeButton =
        class_4185.method_46430(class_2561.method_43470("Готово"), btn -> this.method_25419())
            .method_46434(centerX - 75, this.field_22790 - 40, 150, 20)
            .method_46431();
    this.method_37063(closeButton);
  }

  private String getToggleLabel() {
    return "WebCam: " + (WebcamMod.webcamEnabled ? "ON" : "OFF");
  }

  @Override
  public void method_25394(class_332 dc, int mouseX, int mouseY, float delta) {
    // The background is drawn first, then the title at y 20 and the two labels, and
    // super.method_25394 is called last.
    this.method_25420(dc, mouseX, mouseY, delta);

    dc.method_27534(this.field_22793, this.method_25440(), this.field_22789 / 2, 20, 0xFFFFFF);

    // These labels sit at fixed heights of 35 and 47, between the title and the toggle button at
    // y 60.
    dc.method_27534(
        this.field_22793, class_2561.method_43470("Настройки позиции камеры"), this.field_22789 / 2, 35, 0xAAAAAA);
    dc.method_27534(
        this.field_22793, class_2561.method_43470("Диапазон: от -10 до +10 блоков"), this.field_22789 / 2, 47, 0x888888);

    super.method_25394(dc, mouseX, mouseY, delta);
  }

  @Override
  public boolean method_25421() {
    return false;
  }
}
