package de.evlator.gong.model.broadcast;

/** Ein Cursor zum Durchlaufen einer Liste */
public interface IBroadcastListCursor {

  /** Liefert die Information {@code true}, falls die Liste mehrere Spalten anbietet */
  boolean isMultiColumn();

  /** Positioniert den Cursor auf den ersten Eintrag */
  boolean moveToFirst();

  /** Liefert {@code true}, falls der Cursor beim ersten Element steht */
  boolean isFirst();

  /** Bewegt den Cursor um einen Eintrag nach vorne */
  boolean moveToNext();

  /** Liefert {@code true}, falls der Cursor beim letzten Element steht */
  boolean isLast();

  /** Positioniert den Cursor auf den letzten Eintrag */
  boolean moveToLast();

  /** Erfragt die {@link BroadcastNG} für den angegebenen Index {@code nIdx} */
  BroadcastNG getBroadcast(int nIdx);

  /** Hinweis, dass nach der letzten Sendung weitere Sendungen gewünscht sind */
  boolean requestMoreAfter();

  /** Hinweis, dass vor der ersten Sendung weitere Sendungen gewünscht sind */
  boolean requestMoreBefore();

  /** Rückgabe des Objekts in den Pool */
  void recycle();
}
