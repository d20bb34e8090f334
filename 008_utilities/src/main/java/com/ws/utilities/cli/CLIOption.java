/*
 * Describes one command-line option and also records what parsing found for it. The name, value
 * flag and description are fixed at construction. The value and the selected flag change through
 * their setters, which CommandLine uses while parsing. A fresh option therefore has a null value
 * and is not selected.
 */
package com.ws.utilities.cli;

/**
 * An option of a CommandLine: "-name", followed by a value when it takes one.
 */
public class CLIOption
{
   private final String  mOption;
   private final boolean mHasArg;
   private final String  mDescription;
   /**
    * This is typed Object, but setValue only accepts a String, so getValue returns a String or
    * null.
    */
   private       Object  mValue;
   /**
    * This starts false and stays false until setSelected is called, so "not selected" is the
    * default.
    */
   private       boolean mSelected;

   /**
    * @param option      the name, given on the command line after a dash.
    * @param hasArg      whether the next argument is the option's value.
    * @param description the text shown by the help.
    */
   public CLIOption(String option, boolean hasArg, String description)
   {
      mOption = option;
      mHasArg = hasArg;
      mDescription = description;
   }

   public String getOption()
   {
      return mOption;
   }

   public boolean hasArg()
   {
      return mHasArg;
   }

   public String getDescription()
   {
      return mDescription;
   }

   public Object getValue()
   {
      return mValue;
   }

   public void setValue(String value)
   {
      mValue = value;
   }

   public boolean isSelected()
   {
      return mSelected;
   }

   public void setSelected(boolean selected)
   {
      mSelected = selected;
   }
}
