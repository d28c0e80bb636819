/*
 * Wraps an item adapter of type U through WrappedAdapter and adds an item position lookup that is
 * forwarded to the wrapped adapter.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.AbstractItem;
import de.evlator.ui.util.WrappedAdapter;

public class AbstractWrappedItemAdapter<T extends AbstractItem<T>, U extends AbstractItemAdapter<T>>
        extends WrappedAdapter<T, U> {

  public AbstractWrappedItemAdapter() {
    super();
  }

  public AbstractWrappedItemAdapter(U oAdapter) {
    super(oAdapter);
  }

  /**
   * Returns -1 without asking any adapter when the item is null or no adapter is currently
   * wrapped.
   */
  public int getItemPosition(T oItem) {
    U oAdapter = null;

    if (oItem != null && (oAdapter = getAdapter()) != null) {
      return oAdapter.getItemPosition(oItem);
    } else {
      return -1;
    }
  }
}
