/*
 * Gives CIM v3 references their own path type and leaves all parsing and printing to javax.cim's
 * object path.
 */
package javax.cim3;

/**
 * The CIMObjectPath class is the value of a CIM v3 reference. It names a class
 * or instance as javax.cim's object path does, and prints in the same form.
 */
public class CIMObjectPath extends javax.cim.CIMObjectPath {

	private static final long serialVersionUID = 6611826950519736152L;

	/**
	 * Constructs an object path from its text, e.g.
	 * <code>root/cimv2:CIM_System.Name="s"</code>.
	 * 
	 * @param pPath
	 *            the path
	 * @exception IllegalArgumentException
	 *                if the path is malformed
	 */
	public CIMObjectPath(final String pPath) throws IllegalArgumentException {
		// The text is passed on unchanged, so a malformed path fails in the parent constructor.
		super(pPath);
	}
}
