package de.evlator.gong.model.broadcast;

/** Listener für Änderungen in einer Liste von Sendungen */
public interface IBroadcastListListener {

  /** Callback, wenn sich die Liste geändert hat */
  void onUpdate(IBroadcastList oList);
}
