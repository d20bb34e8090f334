package com.ws.cim3.mof;

/**
 * The comments that stand with a MOF element: the comment before it and the
 * inline comments of its qualifiers.
 */
public interface MOFComments {

	/**
	 * @return the comment written before the element, "" for none
	 */
	String getPreComment();

	/**
	 * @param pName
	 *            name of a qualifier of the element
	 * @return the inline comment written before that qualifier, "" for none
	 */
	String getQualifierComment(String pName);
}
