package com.ws.cim3.mof;

/**
 * The comments that stand with a method, property or enumeration of a class
 * in MOF.
 */
public interface MOFCommentsMethod extends MOFComments {
}
