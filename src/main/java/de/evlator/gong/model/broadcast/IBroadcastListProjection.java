package de.evlator.gong.model.broadcast;

/** Projektion der Liste von Sendungen */
public interface IBroadcastListProjection {

  /** Mitschneiden der Scrollposition */
  void updateScrollBy(int nDx, int nDy);

  /** Zurücksetzen der Projektion */
  void reset();

  /** Wenn möglich, Zusammenführen mit einer zweiten Projektion */
  IBroadcastListProjection mergeProjection(IBroadcastListProjection oProjection);
}
