package com.ws.utilities.commandgenerator;

/**
 * Turns the arguments of a WBEM operation into a text, such as an equivalent command line.
 */
public interface CommandGenerator
{
    /**
     * @param arguments the operation and its arguments.
     * @return the text for them.
     */
    String getCommand(WBEMArguments arguments);
}
