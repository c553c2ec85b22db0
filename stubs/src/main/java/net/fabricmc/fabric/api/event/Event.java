package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric's event: the listeners registered on it, which the client host calls. */
public class Event<T> {
  public final List<T> listeners = new ArrayList<>();

  public void register(T listener) {
    listeners.add(listener);
  }
}
