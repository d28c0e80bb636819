/*
 * One-method callback interface, requestSlideToNext, taking no arguments, returning nothing.
 */
package de.lorvanix.base.ui;

public interface IRequestSlideListener
{
	public void requestSlideToNext();
}
