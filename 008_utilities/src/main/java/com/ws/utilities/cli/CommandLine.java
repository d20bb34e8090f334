/*
 * Describes and parses a program's command line. Callers register dash-prefixed options
 * (CLIOption) and positional commands (CLICommand), parse fills them from the argument array, and
 * the getters report what was given. displayHelp prints a usage text built from the same lists,
 * and parse calls it before ending the JVM on bad input. Options are matched by name, while
 * commands are filled strictly by position, so the order of addCommand calls defines the expected
 * argument order.
 */
package com.ws.utilities.cli;

import java.util.ArrayList;

public class CommandLine
{
   private       String            mProgram;
   private       String            mCopyright;
   private final ArrayList<CLIOption>    mOptions  = new ArrayList<CLIOption>();
   private final ArrayList<CLICommand>   mCommands = new ArrayList<CLICommand>();
   private final ArrayList<String>       mExamples = new ArrayList<String>();

   public CommandLine()
   {
   }

   public CommandLine(String name)
   {
      this();
      mProgram = name;
   }

   public String getProgramName()
   {
      return mProgram;
   }

   public void addCommand(CLICommand command)
   {
      mCommands.add(command);
   }

   public void setCommandValue(int index, String value)
   {
      CLICommand cli = mCommands.get(index);
      cli.setValue(value);
      cli.setSelected(true);
   }

   public boolean isCommandRequired(int index)
   {
      // An index past the registered commands counts as not required rather than throwing.
      return index>=mCommands.size() ? false : mCommands.get(index).isRequired();
   }

   public boolean isCommandSet(int index)
   {
      return index>=mCommands.size() ? false : mCommands.get(index).isSelected();
   }

   public int numCommands()
   {
      return mCommands.size();
   }

   public void addOption(CLIOption option)
   {
      mOptions.add(option);
   }

   public String getOptionValue(String opt)
   {
      for (int c=0; c<mOptions.size(); c++)
      {
         CLIOption o = mOptions.get(c);
         // The first option with this name wins; null is returned when none matches.
         if (o.getOption().equals(opt))
            return (String)o.getValue();
      }
      return null;
   }

   /**
    * Unlike the getters, this does not stop at the first match, so every option registered under
    * the same name gets the value.
    */
   public void setOptionValue(String pOpt, String pValue)
   {
      for (int c=0; c<mOptions.size(); c++)
      {
        CLIOption o = mOptions.get(c);
        if (o.getOption().equals(pOpt))
        {
           o.setValue(pValue);
        }
      }
      }

   public boolean isOptionSelected(String opt)
   {
      for (int c=0; c<mOptions.size(); c++)
      {
         CLIOption o = mOptions.get(c);
         if (o.getOption().equals(opt))
            return o.isSelected();
      }
      return false;
   }

   public String getCommandValue(String opt)
   {
      for (int c=0; c<mCommands.size(); c++)
      {
         CLICommand o = mCommands.get(c);
         if (o.getOption().equals(opt))
            return (String)o.getValue();
      }
      return null;
   }

   public void addExample(String example)
   {
      mExamples.add(example);
   }

   public void setCopyright(String copyright)
   {
      mCopyright = copyright;
   }

   /**
    * Prints optional commands in brackets; e.g. program tool with required src and optional dst
    * prints "tool [options] src [dst] ".
    */
   public void displayHelp()
   {
      System.out.print(mProgram + " [options] ");
      for (int c=0; c<mCommands.size(); c++)
      {
         CLICommand cmd = mCommands.get(c);
         if (!cmd.isRequired())
            System.out.print("[");
         System.out.print(cmd.getOption());
         if (!cmd.isRequired())
            System.out.print("]");
         System.out.print(" ");
      }
      System.out.println();
      System.out.println(mCopyright!=null?mCopyright:"");

      if (mOptions.size()>0)
      {
         System.out.println("Options:");
         for (int c=0; c<mOptions.size(); c++)
         {
            CLIOption opt = mOptions.get(c);
            System.out.println("  -" + opt.getOption() + "\t" + opt.getDescription());
         }
      }
      System.out.println();

      if (numCommands()>0)
      {
         System.out.println("Commands:");
         for (int c=0; c<numCommands(); c++)
         {
            CLICommand cmd = mCommands.get(c);
            System.out.println("  " + cmd.getOption() + "\t\t" + cmd.getDescription());
         }
      }
      System.out.println();

      if (mExamples.size()>0)
      {
         System.out.println("Examples:");
         for (int c=0; c<mExamples.size(); c++)
            System.out.println("  " + mExamples.get(c));
      }
      System.out.println();
   }

   /**
    * Walks args once: a token starting with '-' is matched against option names, with unknown ones
    * skipped silently, and any other token fills the next command slot. E.g. options v (no arg)
    * and o (with arg) plus one command turn "-o out.txt -v in" into o=out.txt, v selected and
    * command 0=in. Required commands are not checked here; callers can use isCommandRequired and
    * isCommandSet.
    */
   public void parse(String[] args)
   {
      int i = -1;
      int index = -1;

      // When commands are defined, an empty argument list shows help and exits with status 0.
      if ((mCommands.size()>0) && (args.length==0))
      {
         displayHelp(); System.exit(0);
      }

      while ((i+1) < args.length)
      {
         i++;
         if (args[i].startsWith("-"))
         {
            for (int c=0; c<mOptions.size(); c++)
            {
               CLIOption opt = mOptions.get(c);
               if (args[i].equals("-"+opt.getOption()))
               {
                  if (opt.hasArg())
                  {
                     // Takes the next token as the option value even if it starts with '-'; if no
                     // token is left, help is shown and the JVM exits with status 1.
                     i++;
                     if (i >= args.length)
                     {
                        displayHelp(); System.exit(1);
                     }
                     else
                        opt.setValue(args[i]);
                  }
                  opt.setSelected(true);
               }
            }
         }
         else
         {
            index++;
            // More positional tokens than registered commands shows help and exits with status 1.
            if (numCommands() < (index+1))
            {
               displayHelp(); System.exit(1);
               break;
            }
            this.setCommandValue(index, args[i]);
         }
      }
   }
}
