/*
 * A positional argument of a CommandLine, holding a required flag that the help uses to decide on
 * square brackets.
 */
package com.ws.utilities.cli;

/**
 * A positional argument of a CommandLine, required or optional.
 */
public class CLICommand extends CLIOption
{
   private final boolean mRequired;

   /**
    * @param command     the name shown by the help.
    * @param required    whether the help shows it without square brackets.
    * @param description the text shown by the help.
    */
   public CLICommand(String command, boolean required, String description)
   {
      // Positional arguments never consume a following value, so hasArg is always false.
      super(command, false, description);
      mRequired = required;
   }

   public boolean isRequired()
   {
      return mRequired;
   }
}
