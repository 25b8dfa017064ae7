/*
 * Callback given a dragged item's start and end positions.
 */
package fr.valbenor.stereoscope;

public interface DropListener {
	public void onDrop(int from, int to);
}
