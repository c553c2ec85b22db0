package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for the game's vertex consumer: nothing is drawn; each vertex is kept where the matrix puts it. */
public class class_4588 {
  public final class_2960 texture;
  public final List<Vector3f> vertices = new ArrayList<>();

  public class_4588(class_2960 texture) {
    this.texture = texture;
  }

  public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
    vertices.add(matrix.transformPosition(x, y, z, new Vector3f()));
    return this;
  }

  /**
   * The colour, UV, overlay, light and normal setters all drop their values here, whereas the
   * game's consumer writes them into the vertex buffer.
   */
  public class_4588 method_22915(float red, float green, float blue, float alpha) {
    return this;
  }

  public class_4588 method_22913(float u, float v) {
    return this;
  }

  public class_4588 method_22922(int overlay) {
    return this;
  }

  public class_4588 method_60803(int light) {
    return this;
  }

  public class_4588 method_22914(float x, float y, float z) {
    return this;
  }
}
