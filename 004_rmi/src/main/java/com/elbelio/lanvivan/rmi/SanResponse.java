/*
 * Types the response data of a function call and adds errorCode, which reads the code nested in
 * its ErrorInfo object.
 */
package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanClass;
import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanObject;

/**
 * The response of a function: its ID is the function ID, its key "<function ID>_Response".
 */
public class SanResponse extends SanData {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param id function ID
     * @param sanClass class definition
     */
    public SanResponse(String id, SanClass sanClass) {
        super(id, sanClass);
    }

    /**
     * Returns ErrorInfo.ErrorCode.
     *
     * @return error code (0: normal end)
     * @throws SanDataException without ErrorInfo or ErrorCode
     */
    public int errorCode() throws SanDataException {
        // getObj already throws if ErrorInfo is undefined or not typed Object; null here means it
        // is defined but unset.
        SanObject errorInfo = getObj("ErrorInfo");
        if (errorInfo == null) {
            throw new SanDataException(String.format("No value : %s.ErrorInfo", key));
        }
        // getInt throws if ErrorCode is unset or not defined as int.
        return errorInfo.getInt("ErrorCode");
    }

    @Override
    public SanResponse clone() {
        return (SanResponse) super.clone();
    }
}
