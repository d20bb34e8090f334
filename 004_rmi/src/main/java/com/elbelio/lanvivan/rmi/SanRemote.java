package com.elbelio.lanvivan.rmi;

import com.elbelio.lanvivan.data.SanData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RMIサーバのキー・バリューAPI.
 * 第1引数はGeneralParameterである.
 */
public interface SanRemote extends Remote {

    /**
     * 関数を呼び出す.
     *
     * @param sanData GeneralParameter
     * @param sanRequest リクエストデータ
     * @return レスポンスデータ
     * @throws RemoteException リモートエラーが発生した場合
     * @throws SanRmiException 全体エラーが発生した場合
     */
    SanResponse invoke(SanData sanData, SanRequest sanRequest) throws RemoteException, SanRmiException;

    /**
     * 関数のリクエストデータを生成する.
     *
     * @param sanData GeneralParameter
     * @param functionId 関数ID
     * @return リクエストデータ
     * @throws RemoteException リモートエラーが発生した場合
     * @throws SanRmiException 全体エラーが発生した場合
     */
    SanRequest newRequest(SanData sanData, String functionId) throws RemoteException, SanRmiException;

    /**
     * 関数のレスポンスデータを生成する.
     *
     * @param sanData GeneralParameter
     * @param functionId 関数ID
     * @return レスポンスデータ
     * @throws RemoteException リモートエラーが発生した場合
     * @throws SanRmiException 全体エラーが発生した場合
     */
    SanResponse newResponse(SanData sanData, String functionId) throws RemoteException, SanRmiException;

    /**
     * データを生成する.
     *
     * @param dataId データID
     * @return データ
     * @throws RemoteException リモートエラーが発生した場合
     * @throws SanRmiException 全体エラーが発生した場合
     */
    SanData newData(String dataId) throws RemoteException, SanRmiException;
}
