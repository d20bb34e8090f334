/*
 * Lists the WBEM operations a CommandGenerator can render.
 */
package com.ws.utilities.commandgenerator;

/**
 * The WBEM operations a CommandGenerator renders; each name is also its key in the generators'
 * bundles.
 */
public enum WBEMOperation
{
    /**
     * values() and the ordinals follow this declaration order, so inserting a constant shifts the
     * ordinals of those after it.
     */
    ASSOCIATORS,
    ASSOCIATOR_NAMES,
    CREATE_INSTANCE,
    DELETE_CLASS,
    DELETE_INSTANCE,
    DELETE_QUALIFIER_TYPE,
    ENUMERATE_CLASSES,
    ENUMERATE_CLASS_NAMES,
    ENUMERATE_INSTANCES,
    ENUMERATE_INSTANCE_NAMES,
    ENUMERATE_QUALIFIER_TYPES,
    EXECUTE_QUERY,
    GET_CLASS,
    GET_INSTANCE,
    GET_QUALIFIER_TYPE,
    INVOKE_METHOD,
    MODIFY_INSTANCE,
    REFERENCES,
    REFERENCE_NAMES
}
