/*
 * Serializable holder of a label together with rank and position integers.
 */
package unnamed;

import java.io.Serializable;

public class LabeledPosition implements Serializable{
	private static final long serialVersionUID = 1L;
	public String label;
	public int rank;
	public int position;
}
