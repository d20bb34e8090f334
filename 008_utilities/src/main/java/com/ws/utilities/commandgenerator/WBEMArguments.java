/*
 * Collects the named arguments of one WBEM operation in a map so a CommandGenerator can read them
 * by key. The operation is fixed at construction; arguments are added or replaced by name.
 */
package com.ws.utilities.commandgenerator;

import java.util.HashMap;
import java.util.Set;

/**
 * A WBEM operation with its arguments and options, keyed by name (for example "CIM_OBJECTPATH",
 * "PROPERTY_LIST" or "SERVER").
 */
public class WBEMArguments
{
    private final WBEMOperation mOperation;
    /**
     * This is a HashMap, so null values are accepted and getArgument cannot tell a null value from
     * an absent name. Key iteration order is not defined.
     */
    private final HashMap<String, Object> mArguments = new HashMap<String, Object>();

    /**
     * @param operation the operation these arguments are for.
     */
    public WBEMArguments(WBEMOperation operation)
    {
        mOperation = operation;
    }

    public WBEMOperation getOperation()
    {
        return mOperation;
    }

    /**
     * Adds an argument or replaces the one of the same name.
     */
    public void addArgument(String name, Object value)
    {
        mArguments.put(name, value);
    }

    /**
     * @return the argument's value, or null when it is absent.
     */
    public Object getArgument(String name)
    {
        return mArguments.get(name);
    }

    public Set<String> getArgumentKeys()
    {
        // The key set is the map's live view, so later additions show up in it and removing a key
        // through it removes that argument.
        return mArguments.keySet();
    }
}
