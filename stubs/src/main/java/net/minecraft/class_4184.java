package net.minecraft;

/** Stand-in for the game's camera: its position and its yaw. */
public record class_4184(class_243 method_19326, float method_19330) {}
