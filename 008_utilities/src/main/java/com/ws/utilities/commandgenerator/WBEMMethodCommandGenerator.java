/*
 * Rebuilds a WBEM method invocation as a command line from the bundle's COMMAND_FORMAT pattern and
 * rejects every other operation with an IllegalArgumentException. The pattern receives the
 * assembled options, the target's model path and the method name. Options follow a fixed order:
 * server, principal, credential, input arguments, output arguments. After them come whichever keys
 * from a fixed set of extra options are present in the arguments. The model path is the object
 * name followed by its key properties as name=value pairs.
 */
package com.ws.utilities.commandgenerator;

import com.ws.utilities.Resources;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

public class WBEMMethodCommandGenerator implements CommandGenerator {
    private static final String BUNDLE = "com.ws.utilities.commandgenerator.WBEMMethodCommandGenerator";
    private static final String ERROR_OPERATION = "ERROR_OPERATION";
    private static final String COMMAND_FORMAT = "COMMAND_FORMAT";
    private static final String EQUAL_OPERATOR = "=";
    private static final String DOT = ".";
    private static final String NULL = "null";
    private static final String COMMA = ",";
    private static final String OPEN_CURLY_BRACE = "{";
    private static final String CLOSE_CURLY_BRACE = "}";
    private static final String SEMICOLON = ";";
    private final Resources mResourceBundleHandle = new Resources(BUNDLE);

    @Override
    public String getCommand(WBEMArguments arguments) {
        if (arguments.getOperation() == WBEMOperation.INVOKE_METHOD) {
            return generateEquivalent(arguments);
        }
        // The error text is the ERROR_OPERATION pattern filled with the operation name as argument
        // 0.
        throw new IllegalArgumentException(MessageFormat.format(mResourceBundleHandle.loadString(ERROR_OPERATION), arguments.getOperation().toString()));
    }

    /**
     * A missing method name becomes an empty string and a missing object path an empty model path,
     * so the pattern always receives three non-null strings.
     */
    private String generateEquivalent(WBEMArguments args) {
        CIMObjectPath objPath = (CIMObjectPath) args.getArgument("CIM_OBJECTPATH");
        String options = arrangeOptions(args);
        String modelPath = "";

        String methodName = (String) args.getArgument("METHOD_NAME");

        if (methodName == null) {
            methodName = "";
        }
        if (objPath != null) {
            modelPath = getModelPath(objPath);
        }

        return MessageFormat.format(mResourceBundleHandle.loadString(COMMAND_FORMAT), options, modelPath,
                        methodName);
    }

    /**
     * Each option comes back either as its formatted text or as an empty string, so absent options
     * drop out of the concatenation. The append order below sets their order on the command line.
     */
    private String arrangeOptions(WBEMArguments args) {

        StringBuilder optionsStr = new StringBuilder();
        String server = retrieveOptionValue("SERVER", args);
        String pricipal = retrieveOptionValue("PRINCIPAL", args);
        String credential = retrieveOptionValue("CREDENTIAL", args);
        String inputArgs = retrieveOptionValue("INPUT_ARGUMENT", args);
        String outputArgs = retrieveOptionValue("OUTPUT_ARGUMENT", args);
        String otherOptions = getOtherOptions(args);

        optionsStr.append(server);
        optionsStr.append(pricipal);
        optionsStr.append(credential);
        optionsStr.append(inputArgs);
        optionsStr.append(outputArgs);
        optionsStr.append(otherOptions);

        return optionsStr.toString();
    }

    /**
     * Scans every argument key and emits only those that isOptionValid accepts. Their order
     * follows the iteration order of the set returned by getArgumentKeys.
     */
    private String getOtherOptions(WBEMArguments args) {
        StringBuilder otherOptions = new StringBuilder();

        Set<String> keys = args.getArgumentKeys();

        Iterator<String> iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();

            if (isOptionValid(key)) {
                String option = "";
                // Flag options carry no value and are only emitted when set
                if ("DISPLAY_XML_DEBUG_INFO".equals(key) ||
                                "PRINT_USAGE_STATEMENT".equals(key) ||
                                "PRINT_VERSION".equals(key)) {
                    if ((Boolean) args.getArgument(key)) {
                        option = mResourceBundleHandle.loadString(key);
                    }

                } else {
                    // Options that carry a value place the raw argument as argument 0 of the key's
                    // pattern.
                    option = MessageFormat.format(mResourceBundleHandle.loadString(key), args.getArgument(key));
                }
                otherOptions.append(option);
            }
        }

        return otherOptions.toString();

    }

    /**
     * Returns the key's bundle pattern filled with its value, or an empty string when the argument
     * is absent. CIM argument arrays are first flattened by translateCIMArguments.
     */
    private String retrieveOptionValue(String key, WBEMArguments args) {

        Object result = args.getArgument(key);

        if (result != null) {
            if ("INPUT_ARGUMENT".equals(key) || "OUTPUT_ARGUMENT".equals(key)) {
                String value = translateCIMArguments((CIMArgument<?>[]) result, key);
                return MessageFormat.format(mResourceBundleHandle.loadString(key), value);
            }

            return MessageFormat.format(mResourceBundleHandle.loadString(key), result);

        }

        return "";
    }

    /**
     * Entries are joined with a bare comma, and null entries are not skipped. Example: inputs a=1
     * and b=2 give "a=1,b=2", and outputs x and y give "x,y".
     */
    private String translateCIMArguments(CIMArgument<?>[] cimArguments, String argsType) {
        StringBuilder strCIMArguments = new StringBuilder();

        int index = 0;

        if ("INPUT_ARGUMENT".equals(argsType)) {
            for (CIMArgument<?> cimArg : cimArguments) {
                strCIMArguments.append(cimArg.getName() + EQUAL_OPERATOR + cimArg.getValue());
                if (index < cimArguments.length - 1) {
                    strCIMArguments.append(COMMA);
                    index++;
                }
            }
        } else {
            for (CIMArgument<?> cimArg : cimArguments) {
                strCIMArguments.append(cimArg.getName());
                if (index < cimArguments.length - 1) {
                    strCIMArguments.append(COMMA);
                    index++;
                }
            }
        }

        return strCIMArguments.toString();
    }

    /**
     * Example: object name Obj with keys Id valued "d1" and Index valued 2 gives
     * "Obj.Id=d1,Index=2". Values are written unquoted, and an object with no keys yields only its
     * object name.
     */
    private String getModelPath(CIMObjectPath objPath) {
        StringBuilder strKeyProps = new StringBuilder("");
        CIMProperty<?>[] keyProps = objPath.getKeys();

        int index = 0;

        if (keyProps != null && keyProps.length > 0) {

            for (CIMProperty<?> kProp : keyProps) {
                strKeyProps.append(kProp.getName());
                strKeyProps.append(EQUAL_OPERATOR);
                if (kProp.getValue() != null) {
                    // For data type code 14, the data type's referenced class name is written in
                    // place of the value.
                    if (kProp.getDataType().getType() == 14) {
                        strKeyProps.append(kProp.getDataType().getRefClassName());
                    } else if (kProp.getDataType().isArray()) {

                        // Array values are cast to Object[] and written in braces with semicolons
                        // between elements, for example {1;2;3}.
                        Object[] arr = (Object[]) kProp.getValue();

                        strKeyProps.append(OPEN_CURLY_BRACE);

                        for (int j = 0; j < arr.length; j++) {

                            strKeyProps.append(arr[j].toString());
                            if (j < arr.length - 1) {
                                strKeyProps.append(SEMICOLON);
                            }
                        }

                        strKeyProps.append(CLOSE_CURLY_BRACE);

                    } else {
                        strKeyProps.append(kProp.getValue().toString());
                    }

                } else {
                    // A key with no value is written as name=null.
                    strKeyProps.append(NULL);
                }

                // Commas go only between key pairs, so the last pair has none.
                if (index < keyProps.length - 1) {
                    strKeyProps.append(COMMA);
                    index++;
                }
            }
            return (objPath.getObjectName() + DOT + strKeyProps.toString());
        }

        return objPath.getObjectName();
    }

    /**
     * Returns true only when the key is one of the listed extra options. The debug-info and usage
     * flag names match ignoring case, and the rest must match exactly. SERVER, PRINCIPAL,
     * CREDENTIAL and the two argument arrays are not in the list, so only arrangeOptions emits
     * them, once each.
     */
    private Boolean isOptionValid(String option) {

        if (!"DISPLAY_XML_DEBUG_INFO".equalsIgnoreCase(option) &&
                        !"PRINT_USAGE_STATEMENT".equalsIgnoreCase(option) &&
                        !"KEYSTORE_FILE".equals(option) &&
                        !"KEYSTORE_PASSWORD".equals(option) &&
                        !"KEYSTORE_PASSWORD".equals(option) &&
                        !"LOCALE_LIST".equals(option) &&
                        !"HTTP_PROXY_HOST".equals(option) &&
                        !"HTTP_PROXY_PORT".equals(option) &&
                        !"WBEM_SERVER_ROLE_CREDENTIAL".equals(option) &&
                        !"WBEM_SERVER_ROLE_PRINCIPAL".equals(option) &&
                        !"TRUSTSTRORE_FILE".equals(option) &&
                        !"PRINT_VERSION".equals(option) &&
                        !"WBEM_PROTOCOL".equals(option)) {
            return false;
        }
        return true;
    }
}
