package com.ws.utilities.commandgenerator;

import com.ws.utilities.Resources;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;

/**
 * This WBEM operation command generator implements CommandGenerator.
 * This generator generates an equivalent ncli command, and returns the String.
 * This class uses Resources class to specify some of the ncli commands.
 * 
 */
public class WBEMOpCommandGenerator implements CommandGenerator
{
    private static final String BUNDLE = "com.ws.utilities.commandgenerator.WBEMOpCommandGenerator";        //NOI18N
    private static final String COMMAND_FORMAT = "COMMAND_FORMAT";                                          //NOI18N
    private static final String ERROR_OPERATION = "ERROR_OPERATION";                                        //NOI18N
    private static final String EQUAL_OPERATOR = "=";                                                       //NOI18N
    private static final String DOT = ".";                                                                  //NOI18N
    private static final String NULL = "null";                                                              //NOI18N
    private static final String SEMICOLON = ";";                                                            //NOI18N
    private static final String CLOSE_CURLY_BRACE = "}";                                                    //NOI18N
    private static final String OPEN_CURLY_BRACE = "{";                                                     //NOI18N
    private static final String COMMA = ",";                                                                //NOI18N
    private static final String DOUBLE_QUOT = "\"";                                                         //NOI18N
    
    private final Resources mResourceBundleHandle =
            new Resources(BUNDLE);

    /**
     * Get the CIMArguments as a str.
     * @param pArguments CIMArguments
     * @return command in string format.
     */
    @Override
    public String getCommand(WBEMArguments pArguments)
    {
        if (isValidOperation(pArguments.getOperation()))
        {
            return generateEquivalent(pArguments);
        }
        else
        {
            throw new IllegalArgumentException(MessageFormat.format(
                    mResourceBundleHandle.loadString(ERROR_OPERATION), 
                    pArguments.getOperation()));
        }
    }
    
    /**
     * Generate a command-line equivalent.
     * @param pArgs Arguments to be converted into a ncli command
     * @return Command in String format.
     */
    private String generateEquivalent(WBEMArguments pArgs)
    {
        CIMObjectPath objPath = retrieveObjectPath(pArgs);
        String options = "";                                                                    //NOI18N
        String objName = "";                                                                    //NOI18N
        String command = "";                                                                    //NOI18N
                
        // Without an object path all three parts stay "", and only the fixed text of
        // COMMAND_FORMAT is returned.
        if (objPath != null)
        {
            options = arrangeOptions(pArgs, objPath);
            objName = retrieveModelPath(objPath, pArgs.getOperation());
            command = commandEquivalent(objPath, pArgs);
        }
        // COMMAND_FORMAT receives options, object name and command as arguments 0, 1 and 2, in
        // that order.
        return MessageFormat.format(
                mResourceBundleHandle.loadString(COMMAND_FORMAT), 
                options, objName, command);
    }
    
    /**
     * Retrieve the object path.
     * @param pArgs arguments.
     * @return object path.
     */
    private CIMObjectPath retrieveObjectPath(WBEMArguments pArgs)
    {
        // An explicit object path wins over the instance's path. With neither present the result
        // is null.
        CIMObjectPath objPath = (CIMObjectPath)pArgs
                .getArgument("CIM_OBJECTPATH");
        if (objPath == null)
        {
            CIMInstance instance = (CIMInstance) 
                pArgs.getArgument("CIM_INSTANCE");
            if (instance != null)
            {
                objPath = instance.getObjectPath();
            }
        }
        return objPath;
    }
    
    /**
     *  This code presents a command equivalent based on
     *  the currently active operation.
     * @param pObjPath the CIM OBject path
     * @param pArgs arguments
     * @return the command equivalent.
     */
    private String commandEquivalent(CIMObjectPath pObjPath, WBEMArguments pArgs)
    {
        WBEMOperation operation = pArgs.getOperation();
        String opString = operation.toString();
        if(operation == WBEMOperation.CREATE_INSTANCE)
        {
            String keyProperties = 
                retrieveKeyProperties(pObjPath.getKeys());
            // Quotes are added only around a non-empty key list, so a path without keys formats as
            // an empty argument rather than a pair of quotes.
            if(keyProperties!=null && keyProperties.length()>0)
            {
                keyProperties="\""+keyProperties+"\"";
            }
            return MessageFormat.format(mResourceBundleHandle.
                loadString(opString),keyProperties);
        }

        else if(operation==WBEMOperation.MODIFY_INSTANCE)
        {
            String attributes = 
                (String)pArgs.getArgument("ATTRIBUTES");
            // MessageFormat would print a null argument as "null", so a missing value becomes "".
            if(attributes==null || attributes.length()<=0)
            {
                attributes = "";
            }
            return MessageFormat.format(mResourceBundleHandle
                    .loadString(opString),attributes);
        }
        else if(operation == WBEMOperation.EXECUTE_QUERY)
        {
            String query = 
                (String)pArgs.getArgument("QUERY");
            String queryLanguage = 
                (String)pArgs.getArgument("QUERY_LANGUAGE");
            String sqlStatement = evaluateQuery(query,queryLanguage);
            return MessageFormat.format(mResourceBundleHandle
                    .loadString(opString),sqlStatement);
        }
        else
        {
            // Operations not handled above use the bundle entry named after the operation's
            // toString, with no arguments.
            return mResourceBundleHandle.loadString(opString);
        }
    }
    
    /**
     * This code arranges the options into a string for
     * the command equivalent.
     * @param pArgs    the CIMArguments object which contains all
     * the organized options converted to a command.
     * @param pOP   the object path used to build the server option
     * @return   command options in string format.
     */
    private String arrangeOptions(WBEMArguments pArgs, CIMObjectPath pOP)
    {
        StringBuilder optionsStr = new StringBuilder();
        StringBuffer serverInfo = new StringBuffer()
                        .append(pOP.getScheme())
                        .append("://")//NOI18N
                        .append(pOP.getHost())
                        .append("/")//NOI18N
                        .append(pOP.getNamespace()).append(" ");//NOI18N
        // Adds or replaces SERVER in the caller's argument map. The arguments object therefore
        // changes as a side effect, and any SERVER value passed in is overwritten before
        // retrieveOptionValue reads it.
        pArgs.addArgument("SERVER", serverInfo);

        String server = retrieveOptionValue("SERVER", pArgs);
        String pricipal = retrieveOptionValue("PRINCIPAL", pArgs);
        String otherOptions = getOtherOptions(pArgs);

        // Principal goes first, then server, then the rest. Neither SERVER nor PRINCIPAL is in the
        // valid-option list, so getOtherOptions never writes them a second time.
        optionsStr.append(pricipal);
        optionsStr.append(server);
        optionsStr.append(otherOptions);
        return optionsStr.toString();
    }

    /**
     * Builds the command-line text for the remaining valid options
     * found in the arguments.
     * @param pArgs CIM arguments
     * @return command in string format.
     */
    private String getOtherOptions(WBEMArguments pArgs)
    {
        StringBuilder otherOptions = new StringBuilder();
        // Options come out in the set's iteration order, so the order of flags in the command
        // follows the set implementation, not the order they were added.
        Set<String> keys = pArgs.getArgumentKeys();
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            if (isOptionValid(key)) 
            {
                String option = ""; //NOI18N
                if ("DISPLAY_XML_DEBUG_INFO".equals(key)
                    || "PRINT_USAGE_STATEMENT".equals(key)
                    || "LOCALONLY".equals(key)
                    || "PRINT_VERSION".equals(key)
                    || "PRINT_RESULT_IN_XML".equals(key))
                {
                    // The value for a flag key must be a non-null Boolean, or the cast or the
                    // unboxing fails. The flag is written only when the value is true.
                    if(((Boolean)pArgs.getArgument(key)).booleanValue())
                    {
                        option = mResourceBundleHandle.loadString(key);
                    }
                }
                else if("INCLUDE_CLASS_ORIGIN".equals(key)
                   || "INCLUDE_QUALIFIERS".equals(key)
                   || "DEEP_INHERITANCE".equals(key)
                   || "LOCALONLY".equals(key))
                {
                    // These keys are written only when their value is false.
                    if(!((Boolean)pArgs.getArgument(key)).booleanValue())
                    {
                        option = mResourceBundleHandle.loadString(key);
                    }
                }
                else if(key.equals("PROPERTY_LIST"))
                {
                    // A property list {"A","B","C"} becomes "A,B,C". A null or empty array writes
                    // nothing for this key.
                    String [] strObj=(String[])pArgs.getArgument(key);
                    if (strObj != null && strObj.length > 0)
                    {
                        StringBuilder PropList = new StringBuilder();
                        for(int index=0;index<strObj.length;index++)
                        {
                            PropList.append(strObj[index]);
                            if(index<strObj.length-1)
                            {
                                PropList.append(COMMA);
                            }
                        }
                        option = MessageFormat.format(
                                mResourceBundleHandle.loadString(key),
                                PropList.toString());
                    }
                }
                else
                {
                    // A null value here is formatted by MessageFormat as the text "null".
                    option = MessageFormat.format(
                            mResourceBundleHandle.loadString(key),
                            pArgs.getArgument(key));
                }
                otherOptions.append(option);
            }
        }
        return otherOptions.toString();
    }
    
    /**
     * Retrieves the option value for an option.
     * @param pKey key
     * @param pArgs CIM Arguments.
     * @return option value
     */
    private String retrieveOptionValue(String pKey, WBEMArguments pArgs)
    {
        // An absent option contributes "", so the concatenation in arrangeOptions needs no null
        // checks.
        Object result  = pArgs.getArgument(pKey);
        
        if (result != null)
        {
            return MessageFormat.format(
                mResourceBundleHandle.loadString(pKey),
                pArgs.getArgument(pKey));
        }
        else
        {
            return "";  //NOI18N
        }
    }
    
    /**
     * Retrieves the model path of the operation.
     * @param pObjPath CIM object path
     * @param pOperation CIM operation
     * @return model path.
     */
    private String retrieveModelPath(CIMObjectPath pObjPath, WBEMOperation pOperation)
    {
        // Creation and name enumeration use the bare object name. Every other operation appends
        // the keys, so class "X" with key Name "a" gives "X.Name=a", and plain "X" when there are
        // no keys.
        if ((pOperation == WBEMOperation.CREATE_INSTANCE) 
                || (pOperation == WBEMOperation.ENUMERATE_INSTANCE_NAMES))
        {
            return pObjPath.getObjectName();
        }
        else
        {
            CIMProperty<?>[] keyProps = pObjPath.getKeys();
            String strKeyProps = retrieveKeyProperties(keyProps);
            if (strKeyProps != null && strKeyProps.length() > 0)
            {
                return pObjPath.getObjectName() + DOT + strKeyProps;
            }
            else
            {
                return pObjPath.getObjectName();
            }
        }
    }
    
    /**
     * This code is used to retrieve the key properties
     * and put them into a string.
     * @param pPropArray array of properties
     * @return key properties.
     */
    private String retrieveKeyProperties(CIMProperty<?>[] pPropArray)
    {
        // Builds "name=value" pairs joined by commas. Array values go in braces with semicolons so
        // their separators do not clash with the commas. Keys Name "a" and Id {1,2} give
        // "Name=a,Id={1;2}", a null value gives "Name=null", and a null or empty array gives "".
        StringBuilder strKeyProps = new StringBuilder(""); //NOI18N
        int index = 0;
        if( pPropArray != null && pPropArray.length > 0)
        {
            for (CIMProperty<?> kProp : pPropArray)
            {
                strKeyProps.append(kProp.getName());
                strKeyProps.append(EQUAL_OPERATOR);
                if (kProp.getValue() != null)
                {
                    // reference type: show the referenced class name
                    if(kProp.getDataType().getType() == 14)
                    {
                        strKeyProps.append(kProp.getDataType().getRefClassName()); 
                    }
                    else if ( kProp.getDataType().isArray() )
                    {
                        Object arr[] = (Object[]) kProp.getValue();
                        strKeyProps.append(OPEN_CURLY_BRACE);
                        for(int j = 0; j < arr.length; j++)
                        {
                            // Each array element must be non-null, since toString is called on it
                            // directly.
                            strKeyProps.append(arr[j].toString());
                            if( j < arr.length - 1 )
                            {
                                strKeyProps.append(SEMICOLON);
                            }
                        }
                        strKeyProps.append(CLOSE_CURLY_BRACE);
                    }
                    else
                    {
                        strKeyProps.append(kProp.getValue().toString());
                    }
                }
                else
                {
                    strKeyProps.append(NULL);
                }
                if (index < pPropArray.length-1)
                {
                    strKeyProps.append(COMMA);
                    index++;
                }
            }
        }
        return strKeyProps.toString();
    }
    
    /**
     * This code is used to evaluate the query and then
     * put it into a string form.
     * @param pQuery query.
     * @param pQueryLanguage query language
     * @return query informtion
     */
    private String evaluateQuery(String pQuery, String pQueryLanguage)
    {
        // Query "select * from X" with language "WQL" gives "\"select * from X\",\"WQL\"". When
        // only one of them is non-empty, that one is quoted alone; when neither is, the result is
        // "".
        StringBuilder sqlStatement= new StringBuilder("");
        if (pQuery != null && pQuery.length() > 0 && 
                pQueryLanguage != null && pQueryLanguage.length() > 0)
        {
            sqlStatement.append(DOUBLE_QUOT+pQuery+DOUBLE_QUOT);
            sqlStatement.append(COMMA);
            sqlStatement.append(DOUBLE_QUOT+pQueryLanguage+DOUBLE_QUOT);
        }
        else if (pQuery != null && pQuery.length() > 0)
        {
            sqlStatement.append(DOUBLE_QUOT + pQuery + DOUBLE_QUOT);
        }
        else if (pQueryLanguage != null && pQueryLanguage.length() > 0)
        {
            sqlStatement.append(DOUBLE_QUOT + pQueryLanguage + DOUBLE_QUOT);
        }
        return sqlStatement.toString();
    }
    
    /**
     * Check if the option is valid.
     * @param pOption option
     * @return true if the option is valid.
     */
    private Boolean isOptionValid(String pOption)
    {
        // Only keys listed here reach the output of getOtherOptions. Operation inputs such as
        // CIM_OBJECTPATH, CIM_INSTANCE, QUERY and ATTRIBUTES are absent, so they never appear as
        // options.
        if ("ASSOCIATION_CLASS".equals(pOption)
                || "ASSOCIATION_ROLE".equals(pOption)
                || "INCLUDE_CLASS_ORIGIN".equals(pOption)
                || "DISPLAY_XML_DEBUG_INFO".equals(pOption)
                || "DEEP_INHERITANCE".equals(pOption)
                || "FILTER".equals(pOption)
                || "PRINT_USAGE_STATEMENT".equals(pOption)
                || "KEYSTORE_FILE".equals(pOption)
                || "KEYSTORE_PASSWORD".equals(pOption)
                || "LOCALE_LIST".equals(pOption)
                || "LOCALONLY".equals(pOption)
                || "INCLUDE_QUALIFIERS".equals(pOption)
                || "HTTP_PROXY_HOST".equals(pOption)
                || "PROPERTY_LIST".equals(pOption)
                || "HTTP_PROXY_PORT".equals(pOption)
                || "QUERY_LANGUAGE".equals(pOption)
                || "RESULT_CLASS".equals(pOption)
                || "WBEM_SERVER_ROLE_CREDENTIAL".equals(pOption)
                || "WBEM_SERVER_ROLE_PRINCIPAL".equals(pOption)
                || "RESULT_ROLE".equals(pOption)
                || "TRUSTSTRORE_FILE".equals(pOption)
                || "PRINT_VERSION".equals(pOption)
                || "WBEM_PROTOCOL".equals(pOption)
                || "PRINT_RESULT_IN_XML".equals(pOption)
                || "DISPLAY_METHODS".equals(pOption))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Check if the operation is valid.
     * @param pOperation operation to check
     * @return true if the operation is valid.
     */
    private Boolean isValidOperation(WBEMOperation pOperation)
    {
        boolean ret = true;
        if(pOperation == WBEMOperation.INVOKE_METHOD)
        {
            ret = false;
        }
        return ret;
    }
}
