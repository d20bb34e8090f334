package com.ws.cim;

/**
 * A mapping of the CIM objects to a text format, such as MOF. The
 * CIMMappingFactory creates the mappings that its properties file names.
 */
public interface CIMMapping
{
}
