package de.evlator.gong.ui;

import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastDataNG;

/**
 * Receives taps on broadcasts shown in lists (by broadcast id, with the data the list shows and the
 * view that was tapped). Each method returns true when it handled the tap.
 */
public interface OnBroadcastClickListener {

  boolean onBroadcastClicked(long broadcastId, BroadcastDataNG data, View view);

  boolean onBroadcastLongClicked(long broadcastId, BroadcastDataNG data, View view);
}
