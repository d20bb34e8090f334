package com.ws.cim3.mof;

/**
 * The comments that stand with a class or structure in MOF, and those of its
 * members.
 */
public interface MOFCommentsClass extends MOFComments {

	/**
	 * @param pName
	 *            name of a method, property or enumeration of the class
	 * @return the comments of that member
	 */
	MOFCommentsMethod getMethodComments(String pName);
}
