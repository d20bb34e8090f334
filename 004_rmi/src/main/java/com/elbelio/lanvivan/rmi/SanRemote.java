package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The key-value API of the RMI server.
 * The first argument is the GeneralParameter.
 */
public interface SanRemote extends Remote {

    /**
     * Calls a function.
     *
     * @param sanData GeneralParameter
     * @param sanRequest request
     * @return response
     * @throws RemoteException on a remote error
     * @throws SanRmiException when the server refuses the call
     */
    SanResponse invoke(SanData sanData, SanRequest sanRequest) throws RemoteException, SanRmiException;

    /**
     * Creates the request of a function.
     *
     * @param sanData GeneralParameter
     * @param functionId function ID
     * @return request
     * @throws RemoteException on a remote error
     * @throws SanRmiException when the server refuses the call
     */
    SanRequest newRequest(SanData sanData, String functionId) throws RemoteException, SanRmiException;

    /**
     * Creates the response of a function.
     *
     * @param sanData GeneralParameter
     * @param functionId function ID
     * @return response
     * @throws RemoteException on a remote error
     * @throws SanRmiException when the server refuses the call
     */
    SanResponse newResponse(SanData sanData, String functionId) throws RemoteException, SanRmiException;

    /**
     * Creates data.
     *
     * @param dataId data ID
     * @return data
     * @throws RemoteException on a remote error
     * @throws SanRmiException when the server refuses the call
     */
    SanData newData(String dataId) throws RemoteException, SanRmiException;
}
