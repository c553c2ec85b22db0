package net.minecraft;

/** Stand-in for the game's text renderer: nothing to render with. */
public class class_327 {}
