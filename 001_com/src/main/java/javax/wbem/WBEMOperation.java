package javax.wbem;

/**
 * The WBEM operations, named as in DSP0200.
 */
public enum WBEMOperation {
	/** CreateInstance */
	CREATEINSTANCE,
	/** DeleteInstance */
	DELETEINSTANCE,
	/** An extrinsic method call */
	INVOKEMETHOD,
	/** ModifyInstance */
	MODIFYINSTANCE
}
