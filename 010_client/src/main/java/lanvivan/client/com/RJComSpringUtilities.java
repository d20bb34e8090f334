package lanvivan.client.com;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * A utility class that handles for the introduction of SpringLayout.
 */
public final class RJComSpringUtilities
{

	private RJComSpringUtilities() {
		// Not instantiable
	}
	
	/* Used by makeCompactGrid. */
	private static SpringLayout.Constraints getConstraintsForCell(Container parent, int cols, int row, int col)
	{
		SpringLayout layout = (SpringLayout) parent.getLayout();
		// Children are taken in row-major order; for example cols 3, row 1, col 2 reads child 5.
		// The parent needs at least rows * cols children.
		Component c = parent.getComponent(row * cols + col);
		return layout.getConstraints(c);
	}

	/**
	* A function to compact the cells of table like GridLayout.
	* Each column gets the width of its widest cell and each row the height of its tallest cell.
	* Parent component, you must place all the Cell.
	*
	* @param parent		Parent component layout
	* @param rows		Number of rows
	* @param cols		Number of columns
	* @param initialX	X start position of the layout
	* @param initialY	Y start position of the layout
	* @param xPad		X padding between cells
	* @param yPad		Y padding between cells
	*/
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
	{
		SpringLayout layout;
		try {
			layout = (SpringLayout)parent.getLayout();
		} catch (Throwable exception) {
			// The cast fails on any other layout manager; that failure is reported as an argument
			// error.
			throw new IllegalArgumentException("The first argument to makeCompactGrid must use SpringLayout.");
		}

		Spring x = Spring.constant(initialX);
		Spring y;
		// Runs once per column: the widest cell width in the column becomes every cell's width,
		// and the first column gets no padding before it.
		for(int rowNo = 0; rowNo < cols; rowNo++) {
			Spring ySpring  = Spring.constant(0);
			Spring xPadSpr;
			
			if(rowNo == 0) {
				xPadSpr = Spring.constant(0);
			}
			else {
				xPadSpr = Spring.constant(xPad);
			}
			
			Spring rowXSpring = Spring.sum(x, xPadSpr);
			
			/* The obtained column of Spring Max */
			for(int i = 0; i < rows; i++) {
				ySpring = Spring.max(ySpring, getConstraintsForCell(parent, cols, i, rowNo).getWidth());
			}
			
			for(int i = 0; i < rows; i++) {
				SpringLayout.Constraints constraints = getConstraintsForCell(parent, cols, i, rowNo);
				constraints.setX(rowXSpring);
				constraints.setWidth(ySpring);
			}
			
			// Example: initialX 6, xPad 6, widths 50 and 80: column 0 at 6, column 1 at 62, EAST
			// ends at 142, with no padding after the last column.
			x = Spring.sum(x, Spring.sum(ySpring, xPadSpr));
		}
		
		y = Spring.constant(initialY);
		for(int i = 0; i < rows; i++) {
			Spring xSpring             = Spring.constant(0);
			Spring yPadSpr;
			
			if(i == 0) {
				yPadSpr = Spring.constant(0);
			}
			else {
				yPadSpr = Spring.constant(yPad);
			}
			
			Spring colYSpring             = Spring.sum(y, yPadSpr);
			
			/* The obtained line of Spring Max */
			for(int rowNo = 0; rowNo < cols; rowNo++) {
				xSpring = Spring.max(xSpring, getConstraintsForCell(parent, cols, i, rowNo).getHeight());
			}
			
			/* Set to the matching height */
			for(int rowNo = 0; rowNo < cols; rowNo++) {
				SpringLayout.Constraints constraints = getConstraintsForCell(parent, cols, i, rowNo);
				constraints.setY(colYSpring);
				constraints.setHeight(xSpring);
			}
			
			y = Spring.sum(y, Spring.sum(xSpring, yPadSpr));
		}
		
		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		// Sizes the parent to wrap the grid so its preferred size follows the cells.
		pCons.setConstraint(SpringLayout.EAST, x);
		pCons.setConstraint(SpringLayout.SOUTH, y);
	}
}
