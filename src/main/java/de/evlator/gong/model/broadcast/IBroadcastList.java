package de.evlator.gong.model.broadcast;

/** Eine Liste von Sendungen */
public interface IBroadcastList {

  /** Erfragt einen neuen Cursor, der zum Durchlaufen der Liste verwendet werden kann */
  IBroadcastListCursor obtainCursor();

  /** Registrierung eines Listeners, mit denen Aktualisierungen mitgeschnitten werden können */
  boolean addListener(IBroadcastListListener oListener);

  /** Deregistrierung eines Listeners */
  boolean removeListener(IBroadcastListListener oListener);
}
