package de.evlator.gong.model.broadcast;

/** Beschreibt einen Zustand der Bearbeitung */
public enum State {
  /** Es wird gerade bearbeitet */
  LOADING,

  /** Es wurde abgeschlossen */
  FINISHED;
}
