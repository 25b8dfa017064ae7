/*
 * Callback for removing the list item at a given index.
 */
package fr.valbenor.stereoscope;

public interface RemoveListener
{
	public abstract void onRemove(int which);
}
