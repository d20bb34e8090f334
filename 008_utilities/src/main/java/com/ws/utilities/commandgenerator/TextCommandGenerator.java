/*
 * Builds a readable, localized description of a WBEM client operation and its arguments.
 * getCommand picks an ordered list of argument keys for the operation. getArguments then looks up
 * each key's value in the WBEMArguments, turns property lists and CIM argument arrays into text,
 * and formats each value with the bundle pattern stored under that same key. The formatted pieces
 * are joined with no separator of their own, so any spacing between arguments has to come from the
 * patterns. The result goes, with the localized operation name, into the TEXT_FORMAT pattern.
 */
package com.ws.utilities.commandgenerator;

import com.ws.utilities.Resources;

import java.text.MessageFormat;
import java.util.ArrayList;

import javax.cim.CIMArgument;

/**
 * Each getCommand call builds a fresh key list, so no argument state carries over from one call to
 * the next.
 */
public  class TextCommandGenerator implements CommandGenerator {

    /**
     * Base name of the resource bundle that supplies the operation labels, the per-argument
     * patterns and TEXT_FORMAT.
     */
    private static final String BUNDLE = "com.ws.utilities.commandgenerator.TextCommandGenerator";
    private static final String TEXT_FORMAT = "TEXT_FORMAT";
    private static final String COMMA_SPACE = ", ";
    private static final String EQUAL_OPERATOR = "=";
    /**
     * Text used for a property list given as a zero-length array, so that it reads differently
     * from an absent list, which MessageFormat renders as null.
     */
    private static final String EMPTY = "empty";
    private final Resources mResourceBundleHandle = new Resources(BUNDLE);

    @Override
    public String getCommand(WBEMArguments arguments) {
        // The enum constant's name is also the bundle key for the operation label, so GET_CLASS
        // looks up the entry GET_CLASS.
        String operation = mResourceBundleHandle.loadString(arguments.getOperation().toString());
        String argumentResult = "";
        ArrayList<String> argumentList = new ArrayList<String>();

        // The operation alone decides which keys are reported and in what order. Keys present in
        // the arguments but not listed for the operation are ignored.
        switch (arguments.getOperation()) {
            case ASSOCIATORS:
                setAssociatorArguments(argumentList);
                break;
            case ASSOCIATOR_NAMES:
                setAssociatorNamesArguments(argumentList);
                break;
            case REFERENCES:
                setReferencesArguments(argumentList);
                break;
            case REFERENCE_NAMES:
                setReferenceNamesArguments(argumentList);
                break;
            case ENUMERATE_INSTANCE_NAMES:
                setEnumerateInstanceNamesArguments(argumentList);
                break;
            case ENUMERATE_INSTANCES:
                setEnumerateInstancesArguments(argumentList);
                break;
            case ENUMERATE_CLASSES:
                setEnumerateClassesArguments(argumentList);
                break;
            case ENUMERATE_CLASS_NAMES:
                setEnumerateClassNamesArguments(argumentList);
                break;
            case ENUMERATE_QUALIFIER_TYPES:
                setEnumerateQualifierTypesArguments(argumentList);
                break;
            case EXECUTE_QUERY:
                setExecQueryArguments(argumentList);
                break;
            case GET_CLASS:
                setGetClassArguments(argumentList);
                break;
            case GET_INSTANCE:
                setGetInstanceArguments(argumentList);
                break;
            case GET_QUALIFIER_TYPE:
                setGetQualifierTypeArguments(argumentList);
                break;
            case MODIFY_INSTANCE:
                setModifyInstanceArguments(argumentList);
                break;
            case CREATE_INSTANCE:
                setCreateInstanceArguments(argumentList);
                break;
            case DELETE_CLASS:
                setDeleteClassArguments(argumentList);
                break;
            case DELETE_INSTANCE:
                setDeleteInstanceArguments(argumentList);
                break;

            case DELETE_QUALIFIER_TYPE:
                setDeleteQualifierTypeArguments(argumentList);
                break;
            case INVOKE_METHOD:
                setInvokeMethodArguments(argumentList);
                break;
            // An operation with no case leaves the key list empty, so the argument text is an
            // empty string and only the operation label carries content.
            default:
                break;
        }

        argumentResult = getArguments(arguments, argumentList);

        // The operation label is passed as format argument 0 and the joined argument text as
        // argument 1.
        return MessageFormat.format(mResourceBundleHandle.loadString(TEXT_FORMAT), operation, argumentResult.toString());
    }

    /**
     * Keys are appended in the order they should appear in the text. Each key serves both to fetch
     * the value from WBEMArguments and to fetch its format pattern from the bundle.
     */
    private void setAssociatorArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("ASSOCIATION_CLASS");
        argsList.add("RESULT_CLASS");
        argsList.add("ROLE");
        argsList.add("RESULT_ROLE");
        argsList.add("INCLUDE_QUALIFIERS");
        argsList.add("INCLUDE_CLASS_ORIGIN");
        argsList.add("PROPERTY_LIST");
    }

    private void setAssociatorNamesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("ASSOCIATION_CLASS");
        argsList.add("RESULT_CLASS");
        argsList.add("ROLE");
        argsList.add("RESULT_ROLE");
    }

    private void setReferencesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("RESULT_CLASS");
        argsList.add("ROLE");
        argsList.add("INCLUDE_QUALIFIERS");
        argsList.add("INCLUDE_CLASS_ORIGIN");
        argsList.add("PROPERTY_LIST");
    }

    private void setReferenceNamesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("RESULT_CLASS");
        argsList.add("ROLE");
    }

    private void setEnumerateInstanceNamesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    private void setEnumerateInstancesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("DEEP_INHERITANCE");
        argsList.add("LOCALONLY");
        argsList.add("INCLUDE_CLASS_ORIGIN");
        argsList.add("PROPERTY_LIST");
    }

    private void setEnumerateClassesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("DEEP_INHERITANCE");
        argsList.add("LOCALONLY");
        argsList.add("INCLUDE_QUALIFIERS");
        argsList.add("INCLUDE_CLASS_ORIGIN");
    }

    private void setEnumerateClassNamesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("DEEP_INHERITANCE");
    }

    private void setEnumerateQualifierTypesArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    private void setExecQueryArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("QUERY");
        argsList.add("QUERY_LANGUAGE");
    }

    private void setGetClassArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("LOCALONLY");
        argsList.add("INCLUDE_QUALIFIERS");
        argsList.add("INCLUDE_CLASS_ORIGIN");
        argsList.add("PROPERTY_LIST");
    }

    private void setGetInstanceArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("LOCALONLY");
        argsList.add("INCLUDE_CLASS_ORIGIN");
        argsList.add("PROPERTY_LIST");
    }

    private void setGetQualifierTypeArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    /**
     * The two instance-changing operations report the CIM_INSTANCE argument where the others
     * report CIM_OBJECTPATH.
     */
    private void setModifyInstanceArguments(ArrayList<String> argsList) {
        argsList.add("CIM_INSTANCE");
        argsList.add("PROPERTY_LIST");
    }

    private void setCreateInstanceArguments(ArrayList<String> argsList) {
        argsList.add("CIM_INSTANCE");
    }

    private void setDeleteClassArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    private void setDeleteInstanceArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    private void setDeleteQualifierTypeArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
    }

    private void setInvokeMethodArguments(ArrayList<String> argsList) {
        argsList.add("CIM_OBJECTPATH");
        argsList.add("METHOD_NAME");
        argsList.add("INPUT_ARGUMENT");
        argsList.add("OUTPUT_ARGUMENT");
    }

    /**
     * Produces the formatted text for the keys in argsList, in list order. A missing value stays
     * null and is passed to the key's pattern, where MessageFormat writes it as null.
     */
    private String getArguments(WBEMArguments arguments, ArrayList<String> argsList) {
        StringBuilder argumentString = new StringBuilder();
        for (String key : argsList) {
            Object objValue = arguments.getArgument(key);
            if (objValue == null) {
                objValue = arguments.getArgument(key);
            }

            // PROPERTY_LIST values are cast to String arrays. For example, {"Name", "Size"}
            // becomes "Name, Size", and a zero-length array becomes the EMPTY text.
            if (key.equals("PROPERTY_LIST") && objValue != null) {

                String strObj[] = (String[]) objValue;

                if (strObj.length == 0) {

                    objValue = EMPTY;

                } else {
                    StringBuilder PropList = new StringBuilder();

                    // A separator is added after every element but the last, so three names get
                    // two separators.
                    for (int index = 0; index < strObj.length; index++) {
                        PropList.append(strObj[index]);
                        if (index < strObj.length - 1) {
                            PropList.append(COMMA_SPACE);
                        }
                    }

                    objValue = PropList.toString();

                }


            } else if (key.equals("INPUT_ARGUMENT") || key.equals("OUTPUT_ARGUMENT")) {

                // The argument arrays are read again and cast to CIMArgument arrays. When absent,
                // objValue stays null and is formatted like any other missing value.
                CIMArgument<?>[] cArguments = (CIMArgument<?>[]) arguments.getArgument(key);

                if (cArguments != null) {

                    objValue = translateCIMArguments(cArguments, key);

                }
            }

            // Each key's bundle pattern receives the value as argument 0.
            argumentString.append(MessageFormat.format(mResourceBundleHandle.loadString(key), objValue));
        }

        return argumentString.toString();
    }

    /**
     * Renders CIM method arguments as text: input arguments as name=value pairs and output
     * arguments as names only, separated by a comma and a space.
     */
    private String translateCIMArguments(CIMArgument<?>[] cimArguments, String argsType) {
        StringBuilder strCIMArguments = new StringBuilder();

        int index = 0;

        // Example: input arguments a with value 1 and b with value 2 give "a=1, b=2". index
        // advances only when a separator is added, so it stops at length minus one and the last
        // pair gets no separator.
        if ("INPUT_ARGUMENT".equals(argsType)) {
            for (CIMArgument<?> cimArg : cimArguments) {
                strCIMArguments.append(cimArg.getName() + EQUAL_OPERATOR + cimArg.getValue());
                if (index < cimArguments.length - 1) {
                    strCIMArguments.append(COMMA_SPACE);
                    index++;
                }
            }
        } else {
            // Example: output entries a, null, c give "a, c".
            for (CIMArgument<?> cimArg : cimArguments) {
                // Only the output branch skips null entries.
                // The separator goes before each name but the first, so a skipped entry leaves
                // none dangling.
                if (null != cimArg) {
                    if (index++ > 0) {
                        strCIMArguments.append(COMMA_SPACE);
                    }
                    strCIMArguments.append(cimArg.getName());
                }
            }
        }

        return strCIMArguments.toString();
    }
}
