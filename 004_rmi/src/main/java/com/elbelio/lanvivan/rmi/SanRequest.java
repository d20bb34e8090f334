/*
 * Types the request data of a function call so that SanRemote methods can require a request rather
 * than any SanData.
 */
package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanClass;
import com.elbelio.lanvivan.data.SanData;

/**
 * The request of a function: its ID is the function ID, its key "<function ID>_Request".
 */
public class SanRequest extends SanData {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param id function ID
     * @param sanClass class definition
     */
    public SanRequest(String id, SanClass sanClass) {
        super(id, sanClass);
    }

    /**
     * Narrows the return type so callers get a SanRequest without a cast.
     */
    @Override
    public SanRequest clone() {
        return (SanRequest) super.clone();
    }
}
