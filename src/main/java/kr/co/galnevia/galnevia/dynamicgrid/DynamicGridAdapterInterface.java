package kr.co.galnevia.galnevia.dynamicgrid;

/**
 * An interface defining a DynamicGridAdapter that is reorderable.
 */
public interface DynamicGridAdapterInterface {

	/**
	 * Indicates whether or not this item can or cannot be reordered.
	 * 
	 * @param position
	 *            the position attempting to be reordered
	 * @return true if the item at this position can be reordered
	 */
	public boolean canReorder(int position);

	/**
	 * Changes the item's position.
	 * 
	 * @param originalPosition
	 *            the item's position originally
	 * @param newPosition
	 *            the new adapter position for the item
	 */
	public void reorderItems(int originalPosition, int newPosition);

	/**
	 * Number of columns the reorderable grid lays its items out in. Positions given to the other
	 * two methods are adapter positions.
	 */
	public int getColumnCount();
}
