package net.minecraft;

/** Stand-in for the game's camera perspective: first person, or third person behind the player. */
public enum class_5498 { field_26664, field_26665 }
