/*
 * Serves RMI calls by running functions described in JSON interface definitions. Each function is
 * either a public static Java method in the functions package, found by reflection, or a native
 * function loaded through JNIFunctions. readDatas and readInterfaces fill the datas,
 * generalParameter and interfaces fields from a directory or from the jar's define/ resources.
 * Until they have run, the entry points answer SERVER_NOT_READY. invoke caps concurrent calls,
 * checks the client's GeneralParameter, and picks what data the function receives (resource lock
 * status, authenticated data or a rebuilt GeneralParameter). It then runs privateinvoke and may
 * start an audit log thread. newRequest, newResponse and newData return clone() results of the
 * loaded templates.
 */
package com.elbelio.lanvivan.rmi.server;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanDataUtility;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.functions.JNIFunctions;
import com.elbelio.lanvivan.rmi.server.managers.SanAuditLogManager;
import com.elbelio.lanvivan.rmi.server.managers.SanAuthenticationManager;
import com.elbelio.lanvivan.rmi.server.managers.SanResourcelockManager;
import com.elbelio.lanvivan.util.SanLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * RMIインターフェイスのリモートオブジェクトクラス.
 */
public class SanRemoteObject extends UnicastRemoteObject implements SanRemote {
	/**
	 * Prefix joined with a definition's "class" attribute to form the name given to Class.forName.
	 * For example, class "Vol" becomes com.elbelio.lanvivan.rmi.server.functions.Vol.
	 */
	public static final String PACKAGE_FUNCTIONS = "com.elbelio.lanvivan.rmi.server.functions"; 
	/**
	 * Folder under define/ holding interface JSON files. When reading from the jar it is also
	 * matched as a substring of entry names.
	 */
	public static final String DIRECTORY_INTERFACE = "define_interface";
	/**
	 * Folder under define/ holding data JSON files. It is matched as a substring of jar entry
	 * names in the same way as the interface folder.
	 */
	public static final String DIRECTORY_DATA = "define_data";
	
	/**
	 * Assigned from SanRmiServer in initialize. Every method here logs through it, so it must be
	 * set before any call arrives.
	 */
	protected Logger logger; 
	
	/**
	 * Data templates keyed by SanData.id(). The field stays null until a readDatas call replaces
	 * it, and newData reports that state as SERVER_NOT_READY.
	 */
	protected HashMap<String, SanData> datas = null;
	/**
	 * Definitions keyed by id. The field is null until readInterfaces runs. Loaded entries carry
	 * "native" plus either "method_obj" or "function_index".
	 */
	protected HashMap<String, SanInterface> interfaces = null;
	protected HashMap<String, SanData> auditLogs = null;
	/**
	 * The entry with id "GeneralParameter" from the last readDatas. invoke clones it for functions
	 * that need neither authentication nor a resource lock.
	 */
	protected SanData generalParameter = null;
	
	/**
	 * Returns the field as is. It is null before readDatas, or when no data file had the id
	 * "GeneralParameter".
	 */
	public SanData getGeneralParameter() {
		return generalParameter;
	}
	
	/**
	 * The three managers are references taken from SanRmiServer in initialize. This object does
	 * not create them.
	 */
	protected SanAuthenticationManager authenticationManager = null;
	protected SanResourcelockManager resourcelockManager = null;
	protected SanAuditLogManager auditLogManager = null;
	
	/** 最大同時実行スレッド数. */
	private static final int MAXNUM_INVOKE_THREAD = 4;
	/** スレッド実行数記録 */
	private AtomicInteger invokeThreadCounter = new AtomicInteger(0);

	
	/**
	 * コンストラクタ.
	 *
	 * @throws RemoteException リモートエラーが発生した場合
	 */
	public SanRemoteObject() throws RemoteException {
		// UnicastRemoteObject() exports the object on an anonymous port. initialize then pulls the
		// shared logger and managers.
		super();
		initialize();
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param i ポート番号
	 * @throws RemoteException リモートエラーが発生した場合
	 */
	public SanRemoteObject(int i) throws RemoteException {
		// Exports on port i; per RMI, 0 picks an anonymous port.
		super(i);
		initialize();
	}
	
	/**
	 * コンストラクタ.
	 *
	 * @param i ポート番号
	 * @param rmiClientSocketFactory リモートクライアントソケットファクトリー
	 * @param rmiServerSocketFactory リモートサーバーソケットファクトリー
	 * @throws RemoteException リモートエラーが発生した場合
	 */
	public SanRemoteObject(int i, RMIClientSocketFactory rmiClientSocketFactory,
			RMIServerSocketFactory rmiServerSocketFactory) throws RemoteException {
		// Exports with the given socket factories so connections use the caller's socket setup.
		super(i, rmiClientSocketFactory, rmiServerSocketFactory);
		initialize();
	}
	
	/**
	 * 初期化処理.
	 */
	protected void initialize() {
		// ロガー
		this.logger = SanRmiServer.getLogger();
		
		// 各マネージャ
		this.authenticationManager = SanRmiServer.getAuthenticationManager();
		// The managers are read once. If SanRmiServer later hands out other instances, this object
		// keeps the ones it took here.
		this.resourcelockManager = SanRmiServer.getResourcelockManager();
		this.auditLogManager = SanRmiServer.getAuditLogManager();
	}

	/**
	 * 各種機能を呼び出すメインメソッド
	 * 
	 * @param sanData SAN機器データ
	 * @param sanRequest SANリクエストデータ
	 * @return レスポンスデータ
	 * @throws RemoteException リモートエラーが発生した場合
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	@Override
	public SanResponse invoke(SanData sanData, SanRequest sanRequest) throws RemoteException, SanRmiException {
		// Start of the ProcessingTime measure. Only successful calls reach the log line that uses
		// it.
		long startTime = System.currentTimeMillis();
		// Ends up as the SanData handed to the function: the lock status, the authenticated data,
		// or the rebuilt GeneralParameter.
		SanData lockStatus = null;
		SanResponse response = null;
		SanInterface interfaceInstance = null;
		String clientHostInfo = null;
		String clientHostName = null;
		String functionId = null;
		SanData gp= null;
		try {
			//スレッド数確認
			//例外時は各catchでデクリメントする
			if (invokeThreadCounter.incrementAndGet() > MAXNUM_INVOKE_THREAD){
				// The counter is raised before the check, so a rejected call is counted too; the
				// SanRmiException catch below lowers it again. With 4 calls running, a fifth sees
				// 5 > 4, gets OVER_MAXNUM_INVOKE_THREAD, and the count returns to 4.
				throw SanRmiErrorCode.newException(SanRmiErrorCode.OVER_MAXNUM_INVOKE_THREAD);
			}
			
			// サーバー状態確認
			checkRmiServerStatus();

			// リモート接続ホスト情報
			clientHostInfo = getClientHostInfo();
			// クライアントホスト名
			clientHostName = getClientHostName(sanData);
			// ストレージ情報
			getStorageInfo(sanData);
			
			// インターフェース情報確認
			if (this.interfaces == null){
				// A null map means readInterfaces has not run. The host values are already set
				// here, so the warning log still names the client.
				throw SanRmiErrorCode.newException(SanRmiErrorCode.SERVER_NOT_READY);
			}
			
			// リクエストデータ確認
			if (sanRequest == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.NULL_REQUEST);
			}
			// The request's id selects the interface definition to run.
			functionId = sanRequest.id();

			logger.info(String.format("functionId=%s %s", functionId, SanRmiServer.getMemoryInfo()));
			
			// インターフェース情報取得
			interfaceInstance = this.interfaces.get(functionId);
			// An unknown id fails with the id in the message, before any authentication work is
			// done.
			if (interfaceInstance == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_FUNCTION_ID,
						String.format("FunctionId=%s", functionId));
			}

			// 認証
			Boolean authParam = (Boolean)interfaceInstance.getAttr("authentication");
			// Both flags come from the definition as Boolean.
			Boolean resourceParam = (Boolean)interfaceInstance.getAttr("resourcelock");
			// When both resourcelock and authentication are true, the resource lock branch wins
			// and authenticateStorageUser is not called. When both are false, the GeneralParameter
			// is rebuilt from the template with the client's HostName, RunOption, StorageInfo and
			// hidden members.
			if (resourceParam){
				// リソースロック状態取得
				lockStatus = resourcelockManager.getLockStatus(sanData);
			} else if (authParam){
				// ストレージユーザ認証
				lockStatus = authenticationManager.authenticateStorageUser(sanData);
				// A null result from authenticateStorageUser is treated as a failed login.
				if (lockStatus == null){
					// 認証失敗
					String[] accountInfo = getAccountInfo(sanData);
					// accountInfo is null when the client sent no AccountInfo object. Only the
					// user name (index 0) goes into the error message.
					if (accountInfo == null){
						throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO,
								"AccountInfo=null");
					} else {
						throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO,
								String.format("UserName=%s", accountInfo[0]));
					}
				}
			} else {
				// 認証不要の場合
				gp = newGeneralParameterInstance(generalParameter, sanData);
				// Copies the client's Model and SerialNumber into the rebuilt parameter. If the
				// client has no StorageInfo, the object is left empty.
				copyStorageInfoOfGeneralParameter(gp, sanData);
				// The returned SanData, not gp itself, becomes the data passed to the function.
				lockStatus = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(gp, sanData);
			}
			// 呼び出し
			response = privateinvoke(interfaceInstance, lockStatus, sanRequest);
		} catch (SanRmiException e) {
			/** 全体エラーのハンドリング **/
			// エラーログ
			logger.warning(String.format("end : clientHostInfo=%s, clientHostName=%s, functionId=%s : %s",
					clientHostInfo, clientHostName, functionId, SanLogger.getStackTrace(e)));
			// Each path out of invoke lowers the counter once: here, in the next catch, or after
			// the try. Any new exit path must do the same.
			invokeThreadCounter.decrementAndGet();
			// Rethrown unchanged so the client sees the original error code.
			throw e;
		} catch (Exception e) {
			/** 予期しないエラーのハンドリング **/
			logger.severe(String.format("end : clientHostInfo=%s, clientHostName=%s, functionId=%s : %s",clientHostInfo, clientHostName, functionId,  SanLogger.getStackTrace(e)));
			// Covers runtime failures such as a ClassCastException or NullPointerException. The
			// counter is lowered here too, before mapping.
			invokeThreadCounter.decrementAndGet();
			// The client only gets UNKNOWN_ERROR; the details exist only in the server log.
			throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR); 
		}

		// Lowered before the audit step, so starting the audit thread does not count toward the
		// limit of 4.
		invokeThreadCounter.decrementAndGet();
		
		// 監査ログ対象の場合は監査ログスレッドを開始する
		SanInterface si = this.interfaces.get(functionId);
		// Auditing happens only when the manager's audit log map has an entry for this function
		// id. si is the same definition invoke ran.
		if(auditLogManager.getAuditLogs().get(si.id()) != null) {
			try {
				// Gets the final data, the request and the filled response. If starting the thread
				// fails, the client gets UNKNOWN_ERROR even though the function already ran.
				auditLogManager.startThread(si, lockStatus, sanRequest, response);
			} catch (Exception e) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR); 
			}
		}

		long endTime = System.currentTimeMillis();
		// Logs the elapsed milliseconds; for example, start 1000 and end 1250 log
		// ProcessingTime=250msec.
		logger.info(String.format("end[ProcessingTime=%dmsec] : clientHostInfo=%s, clientHostName=%s, functionId=%s %s",
				endTime - startTime, clientHostInfo, clientHostName, functionId, SanRmiServer.getMemoryInfo()));
		
		return response;
	}
	
	/**
	 * SANリクエストデータ生成
	 * 
	 * @param sanData SAN機器データ
	 * @param functionId ファンクションID
	 * @return SANリクエストデータ
	 * @throws RemoteException リモートエラーが発生した場合
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	@Override
	public SanRequest newRequest(SanData sanData, String functionId) throws RemoteException, SanRmiException {
		long startTime = System.currentTimeMillis();
		String clientHostInfo = null;
		String clientHostName = null;
		// Used only to pick the log line format; null when the client sent no StorageInfo.
		int[] storageInfo = null;
		SanRequest request = null;
		SanInterface interfaceInstance = null;
		try {
			// サーバー状態確認
			checkRmiServerStatus();
			
			// リモート接続ホスト情報
			clientHostInfo = getClientHostInfo();
			// クライアントホスト名
			clientHostName = getClientHostName(sanData);
			// ストレージ情報
			storageInfo = getStorageInfo(sanData);
			
			// インターフェース情報確認
			if (this.interfaces == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.SERVER_NOT_READY);
			}
			
			// 呼び出し
			// インターフェース情報取得
			interfaceInstance = this.interfaces.get(functionId);
			if (interfaceInstance == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_FUNCTION_ID,
						String.format("FunctionId=%s", functionId));
			}
			// Returns a clone of the definition's request template. Unlike invoke, there is no
			// thread limit and no authentication.
			request = interfaceInstance.getRequest().clone();
		} catch (SanRmiException e) {
			/** 全体エラーのハンドリング **/
			// エラーログ
			logger.warning(String.format("Error : clientHostInfo=%s, clientHostName=%s : %s",
					clientHostInfo, clientHostName, SanLogger.getStackTrace(e)));
			// Only SanRmiException is caught and logged here; other exceptions leave the method
			// without this log line.
			throw e;
		}
		
		long endTime = System.currentTimeMillis();
		// 正常ログ
		if (storageInfo == null){
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s, functionId=%s",
					endTime - startTime, clientHostInfo, clientHostName, functionId));
		}else{
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s, storageInfo{model=%s, serialnumber=%s}",
					endTime - startTime, clientHostInfo, clientHostName, storageInfo[0], storageInfo[1]));
		}
		
		return request;
	}

	/**
	 * SANレスポンスデータ生成
	 * 
	 * @param sanData SAN機器データ
	 * @param functionId ファンクションID
	 * @return SANレスポンスデータ
	 * @throws RemoteException リモートエラーが発生した場合
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	@Override
	public SanResponse newResponse(SanData sanData, String functionId) throws RemoteException, SanRmiException {
		long startTime = System.currentTimeMillis();
		String clientHostInfo = null;
		String clientHostName = null;
		int[] storageInfo = null;
		SanResponse response = null;
		SanInterface interfaceInstance = null;
		try {
			// サーバー状態確認
			checkRmiServerStatus();
			
			// リモート接続ホスト情報
			clientHostInfo = getClientHostInfo();
			// クライアントホスト名 
			clientHostName = getClientHostName(sanData);
			// ストレージ情報
			storageInfo = getStorageInfo(sanData);
			
			// インターフェース情報確認
			if (this.interfaces == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.SERVER_NOT_READY);
			}
			
			// 呼び出し
			// インターフェース情報取得
			interfaceInstance = this.interfaces.get(functionId);
			if (interfaceInstance == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_FUNCTION_ID,
						String.format("FunctionId=%s", functionId));
			}
			// Clone of the definition's response template, for the client to use with the same
			// function id.
			response = interfaceInstance.getResponse().clone();
		} catch (SanRmiException e) {
			/** 全体エラーのハンドリング **/
			// エラーログ
			logger.warning(String.format("Error : clientHostInfo=%s, clientHostName=%s : %s",
					clientHostInfo, clientHostName, SanLogger.getStackTrace(e)));
			throw e;
		}
		
		long endTime = System.currentTimeMillis();
		// 正常ログ
		if (storageInfo == null){
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s, functionId=%s",
					endTime - startTime, clientHostInfo, clientHostName, functionId));
		}else{
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s, storageInfo{model=%s, serialnumber=%s}",
					endTime - startTime, clientHostInfo, clientHostName, storageInfo[0], storageInfo[1]));
		}
		
		return response;
	}
	
	/**
	 * SAN機器データ生成
	 * 
	 * @param dataId データID
	 * @return SAN機器データ
	 * @throws RemoteException リモートエラーが発生した場合
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	@Override
	public SanData newData(String dataId) throws RemoteException, SanRmiException {
		// No client data is taken, so this log carries only the data id, not host information.
		long startTime = System.currentTimeMillis();
		SanData data = null;
		try {
			// サーバー状態確認
			checkRmiServerStatus();
			
			// データ情報確認
			if (this.datas == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.SERVER_NOT_READY);
			}
			
			// 呼び出し
			data = this.datas.get(dataId);
			// Unknown or null data ids fail with INVALID_DATA_ID.
			if (data == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_DATA_ID,
						String.format("DataId=%s", dataId));
			}
		} catch (SanRmiException e) {
			/** 全体エラーのハンドリング **/
			// エラーログ
			logger.warning(String.format("Error :  %s",
					SanLogger.getStackTrace(e)));
			throw e;
		}		
		
		long endTime = System.currentTimeMillis();
		// ログ
		logger.info(String.format("[ProcessingTime=%dmsec] dataId=%s",
				endTime - startTime, dataId));
		
		// data is non-null here because a missing entry threw above; the caller gets its clone().
		return data.clone();
	}
	
	/**
	 * 定義済の各ファンクションIDのリスト取得
	 * 
	 * @param sanData SAN機器データ
	 * @return ファンクションIDリスト
	 * @throws RemoteException リモートエラーが発生した場合
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	public List<String> functionList(SanData sanData) throws RemoteException, SanRmiException {
		long startTime = System.currentTimeMillis();
		String clientHostInfo = null;
		String clientHostName = null;
		int[] storageInfo = null;
		ArrayList<String> functionList = null;
		try {
			// サーバー状態確認
			checkRmiServerStatus();
		
			// リモート接続ホスト情報
			clientHostInfo = getClientHostInfo();
			// クライアントホスト名
			clientHostName = getClientHostName(sanData);
			// ストレージ情報
			storageInfo = getStorageInfo(sanData);

			// The keys are copied into a new list and sorted in natural String order; for example,
			// keys {"b", "a"} give [a, b].
			functionList = new ArrayList<String>(this.interfaces.keySet());
			Collections.sort(functionList);
		} catch (SanRmiException e) {
			/** 全体エラーのハンドリング **/
			// エラーログ
			logger.warning(String.format("Error :  clientHostInfo=%s, clientHostName=%s : %s",
					clientHostInfo, clientHostName, SanLogger.getStackTrace(e)));
			throw e;
		}		
		
		long endTime = System.currentTimeMillis();
		// 正常ログ
		if (storageInfo == null){
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s",
					endTime - startTime, clientHostInfo, clientHostName));
		}else{
			logger.info(String.format("[ProcessingTime=%dmsec] clientHostInfo=%s, clientHostName=%s, storageInfo{model=%s, serialnumber=%s}",
					endTime - startTime, clientHostInfo, clientHostName, storageInfo[0], storageInfo[1]));
		}
		
		return functionList;
	}
	
	/**
	 * リモート接続ホスト取得.
	 *
	 * @return リモート接続ホスト
	 */
	protected String getClientHostInfo(){
		String clientHostInfo = null;
		try {
			// getClientHost gives the caller's host as a string. It throws
			// ServerNotActiveException when not running inside an RMI call, such as a direct local
			// call.
			clientHostInfo = getClientHost();		// クライアントホスト（IPアドレス）
		} catch (ServerNotActiveException e) {
			/** 予期しないエラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
		}
		// Returns null after a logged ServerNotActiveException, and the callers log that null as
		// is.
		return clientHostInfo;
	}
	
	/**
	 * クライアントホスト名取得.
	 *
	 * @param sanData SAN機器データ
	 * @return　クライアントホスト名
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	protected String getClientHostName(SanData sanData) throws SanRmiException {
		String clientHostName = null;
		try {
			// The data must be the GeneralParameter. A null argument or any other id gives
			// NULL_GENERAL_PARAMETER, and every caller runs this before getStorageInfo.
			if (sanData == null || sanData.id().equals("GeneralParameter") == false){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.NULL_GENERAL_PARAMETER);
			} 
			SanObject clientInfo = sanData.getObj("ClientInfo");
			if (clientInfo == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_CLIENT_INFO,
						"GeneralParameter.ClientInfo=null");
			}
			// The member is cast to String. A non-String value would raise ClassCastException,
			// which this catch does not handle.
			clientHostName = (String)clientInfo.getMember("HostName"); // クライアントホスト名・IPアドレス
			if (clientHostName == null){
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_CLIENT_INFO,
						"GeneralParameter.ClientInfo.HostName=null");
			}
		} catch (SanDataException e) {
			/** 全体エラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
			// A data access error is logged here and reported to the client only as UNKNOWN_ERROR.
			throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR); 
		}
		
		return clientHostName;
	}
	
	/**
	 * ストレージ情報取得.
	 *
	 * @param sanData サン機器データ
	 * @return　ストレージ情報(モデル、シリアルナンバー)
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	protected int[] getStorageInfo(SanData sanData) throws SanRmiException {
		int[] storageInfo = null;
		
		try {
			// sanData was already checked non-null by getClientHostName in every shown caller.
			SanObject model = sanData.getObj("StorageInfo");
			// StorageInfo is optional; without it the method returns null instead of failing.
			if (model != null) {
				storageInfo = new int[2];
				// Index 0 holds Model and index 1 holds SerialNumber, which the log lines print as
				// model and serialnumber.
				storageInfo[0] = model.getInt("Model");
				storageInfo[1] = model.getInt("SerialNumber");
			}
		} catch (SanDataException e) {
			/** 全体エラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
			throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR); 
		}
		
		return storageInfo;
	}
	
	/**
	 * アカウント情報取得.
	 *
	 * @param sanData サン機器データ
	 * @return アカウント情報(ユーザ名、パスワード)
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	protected String[] getAccountInfo(SanData sanData) throws SanRmiException {
		String[] accountInfo = null;
		try {
			// Same shape as getStorageInfo: returns null when AccountInfo is missing, otherwise
			// [UserName, Password].
			SanObject account = sanData.getObj("AccountInfo");
			if (account != null) {
				accountInfo  = new String[2];
				accountInfo[0] = account.getString("UserName"); // ユーザ名
				accountInfo[1] = account.getString("Password"); // パスワード
			}
		} catch (SanDataException e) {
			/** 全体エラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
			throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR); 
		}
		
		return accountInfo;
	}

	/**
	 * インターフェース情報を取得する.
	 * 
	 * @param interfaceId インターフェースID
	 * @return インターフェース情報
	 */
	public SanInterface getInterface(String interfaceId) {
		// Requires readInterfaces to have run, because interfaces starts as null. Returns null for
		// an id it does not hold.
		return this.interfaces.get(interfaceId);
	}
	
	/**
	 * プライベートインボーク
	 * 
	 * @param interfaceInstance インターフェース情報
	 * @param sanData SAN機器データ
	 * @param sanRequest リクエストデータ
	 * @return 処理結果
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	public SanResponse privateinvoke(SanInterface interfaceInstance, SanData sanData, SanRequest sanRequest) throws SanRmiException {
		// The function fills a fresh clone of the definition's response template, which the
		// four-argument overload then returns.
		SanResponse sanResponse = interfaceInstance.getResponse().clone();
		return privateinvoke(interfaceInstance, sanData, sanRequest, sanResponse);
	}
	
	/**
	 * プライベートインボーク
	 * 
	 * @param interfaceInstance インターフェース情報
	 * @param sanData SAN機器データ
	 * @param sanRequest リクエストデータ
	 * @param sanResponse レスポンスデータ
	 * @return 処理結果
	 * @throws SanRmiException 全体エラーが発生した場合
	 */
	public SanResponse privateinvoke(SanInterface interfaceInstance, SanData sanData, SanRequest sanRequest, SanResponse sanResponse) throws SanRmiException {
		logger.info("start");
		int functionIndex;
		// readInterfaces sets "native" on every definition it keeps. It is true for JNI functions
		// and false for reflected Java methods.
		if ((boolean)interfaceInstance.getAttr("native")){
			// Index returned by JNIFunctions.loadNativeFunctions while loading; it is at least 0
			// for any definition that was kept.
			functionIndex = (int)interfaceInstance.getAttr("function_index");
			
			logger.info(String.format("JNIFunctions.nativeinvoke : start : functionIndex=%d", functionIndex));
			// The native function fills sanResponse in place. A non-zero short return is treated
			// as failure.
			short returnCode = JNIFunctions.nativeinvoke(functionIndex, sanData, sanRequest, sanResponse);
			if (returnCode != 0){
				// エラーログ
				logger.severe(String.format("JNIFunctions.nativeinvoke : end : functionIndex=%d, result=%d", functionIndex, returnCode));
				throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR);
			}
			logger.info(String.format("JNIFunctions.nativeinvoke : end : functionIndex=%d", functionIndex));
		} else {
			// Method found by readInterfaces with parameters (SanData, SanRequest, SanResponse).
			Method method = (Method)interfaceInstance.getAttr("method_obj");
			
			logger.info(String.format("method.invoke : start : method=%s", method.getName()));
			try {
				// A null receiver calls the method statically. The result is unboxed to short, and
				// 0 means success.
				short returnCode = (short)method.invoke(null, sanData, sanRequest, sanResponse);
				if (returnCode != 0){
					// エラーログ
					logger.severe(String.format("method.invoke : end : method=%s, result=%d", method.getName(), returnCode));
					throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR);
				}
			} catch (IllegalAccessException | IllegalArgumentException e){
				// エラーログ
				logger.severe(String.format("method.invoke : end : method=%s : %s", method.getName(), SanLogger.getStackTrace(e)));
				// Reflection access or argument problems are logged and reported only as
				// UNKNOWN_ERROR.
				throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR);
			} catch (InvocationTargetException e) {
				//SanRmiExceptionのはSanRmiExceptionとして返す
				if((e.getCause() != null) && ((e.getCause() instanceof SanRmiException))) {
					// A SanRmiException thrown inside the function reaches the client with its own
					// code. Any other cause becomes UNKNOWN_ERROR below.
					throw (SanRmiException)e.getCause();
				}
				// エラーログ
				logger.severe(String.format("method.invoke : end : method=%s : %s", method.getName(), SanLogger.getStackTrace(e)));
				throw SanRmiErrorCode.newException(SanRmiErrorCode.UNKNOWN_ERROR);
			}
			logger.info(String.format("method.invoke : end : method=%s", method.getName()));
		}
		
		logger.info("end");

		// This is the same object that was passed in, now filled by the function.
		return sanResponse;
	}

	/**
	 * 各種機器データを読み込む.
	 * 
	 * @param directoryFile ディレクトリ情報
	 */
	public void readDatas(File directoryFile) {
		// A null directory, or listFiles returning null (not a directory, or an I/O error), leaves
		// datas and generalParameter unchanged.
		if (directoryFile == null) return;
		File[] files = directoryFile.listFiles();
		if (files == null) return;

		HashMap<String, SanData> tempDatas = new HashMap<String, SanData>();
		// Skips directories and files not ending in .json. A file that fails to parse is logged
		// and skipped while the rest still load.
		for (File file : files) {
			String fileName = file.getName();
			if (file.isFile() == false) {
				// ファイルでない場合は何もしない。
			} else if (fileName.endsWith(".json") == false) {
				// 拡張子が「.json」でない場合は何もしない。
			} else {
				logger.info(String.format("data=%s", fileName));
				try {
					SanData data = SanDataUtility.readDataFromJSON(file);
					// With duplicate ids, the file listed later replaces the earlier one. The
					// order of listFiles is not specified.
					tempDatas.put(data.id(), data);
				} catch (SanDataException e) {
					/** 全体エラーのハンドリング **/
					logger.warning(SanLogger.getStackTrace(e));
				}
			}
		}
  		// Both fields are replaced only after the scan. generalParameter becomes null if no file
  		// had the id GeneralParameter.
  		this.generalParameter = tempDatas.get("GeneralParameter");
		this.datas = tempDatas;
	}
	
	/**
	 * JAR内の各種機器データを読み込む.
	 */
	public void readDatas() {
		HashMap<String, SanData> tempDatas = new HashMap<String, SanData>();
		//JAR指定
		JarFile jar = null;
		try {
			//リソースフォルダ取得
			Enumeration<JarEntry> atech;
			// Expects the define/define_data/ resource to come from a jar. Any other URL type
			// makes the cast throw ClassCastException, which is not caught. getJarFile opens the
			// whole jar, so the loop walks every entry.
			jar = ((JarURLConnection) this.getClass().getClassLoader().getResource("define/" + DIRECTORY_DATA + "/").openConnection()).getJarFile();
			//ファイル全件取得
			atech = jar.entries();
			while (atech.hasMoreElements()) {
				JarEntry e = atech.nextElement();
				// "define_data/"のフォルダを除外しファイルを取得する
				if (e.isDirectory() == false && e.getName().contains(DIRECTORY_DATA) && e.getName().endsWith(".json")) {
					// Opens the entry by its full name through the class loader.
					InputStream is = this.getClass().getClassLoader().getResourceAsStream(e.getName());
					logger.info(e.getName());
					//JSON読み込み
					SanData data = SanDataUtility.readDataFromJSON(is, e.getName());
					tempDatas.put(data.id(), data);
				}
			}
		} catch (SanDataException e) {
			/** 全体エラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
		} catch (IOException e) {
			logger.warning(SanLogger.getStackTrace(e));
		} finally {
			//ファイル読み込みを終える
			try {
				// Closes the jar in every case, including after an error.
				if (jar != null) jar.close();
			} catch (IOException ex) {
				logger.warning(SanLogger.getStackTrace(ex));
			}
		}
  		// Same replacement step as the directory variant, even when the scan stopped early.
  		this.generalParameter = tempDatas.get("GeneralParameter");
		this.datas = tempDatas;
	}

	/**
	 * 各種インターフェース情報を読み込む.
	 * 
	 * @param directoryFile ディレクトリ情報
	 */
	public void readInterfaces(File directoryFile) {
		// Same guards as readDatas(File); on them, interfaces keeps its previous value.
		if (directoryFile == null) return;
		File[] files = directoryFile.listFiles();
		if (files == null) return;

		HashMap<String, SanInterface> tempInterfaces = new HashMap<String, SanInterface>();
		ArrayList<SanInterface> javaInterfaces = new ArrayList<SanInterface>();
		ArrayList<SanInterface> nativeInterfaces = new ArrayList<SanInterface>();
		ArrayList<String> nativeLibNames = new ArrayList<String>();
		for (File file : files) {
			String fileName = file.getName();
			if (file.isFile() == false) {
				// ファイルでない場合は何もしない。
			} else if (fileName.endsWith(".json") == false) {
				// 拡張子が「.json」でない場合は何もしない。
			} else {
				logger.info(String.format("interface=%s", fileName));
				
				try {
					SanInterface interfaceInstance = SanDataUtility.readInterfaceFromJSON(file);
					// A definition with "class" is treated as Java even if it also has "lib". One
					// with neither is logged and skipped.
					if(interfaceInstance.getAttr("class") != null) {
						javaInterfaces.add(interfaceInstance);
					} else if(interfaceInstance.getAttr("lib") != null) {
						nativeInterfaces.add(interfaceInstance);
						nativeLibNames.add((String)interfaceInstance.getAttr("lib"));
					} else {
						logger.warning(String.format("Invalid File : fileName=%s", fileName));	
					}
				} catch (SanDataException e) {
					/** 全体エラーのハンドリング **/
					logger.warning(SanLogger.getStackTrace(e));
				}
			}
		}
		
		// Iterates over a clone so that removing an entry inside the loop does not break the
		// iteration.
		for(SanInterface interfaceInstance : (ArrayList<SanInterface>)javaInterfaces.clone()) {
			String className = (String)interfaceInstance.getAttr("class");
			String methodName = (String)interfaceInstance.getAttr("method");
			try {
				// For example, class "Vol" with method "list" resolves to
				// com.elbelio.lanvivan.rmi.server.functions.Vol.list(SanData, SanRequest,
				// SanResponse).
				String paramClassName = String.format("%s.%s", SanRemoteObject.PACKAGE_FUNCTIONS, className);
				Class<?> clazz = Class.forName(paramClassName);
				// getMethod finds only public methods with exactly these parameter types.
				Method method = clazz.getMethod(methodName, new Class[]{SanData.class, SanRequest.class, SanResponse.class});
				interfaceInstance.putAttr("native", false);
				interfaceInstance.putAttr("method_obj", method);
				logger.info(String.format("method=%s.%s()" , paramClassName, methodName));
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
				// A definition whose class or method cannot be found is dropped and logged.
				javaInterfaces.remove(interfaceInstance);
				logger.warning(SanLogger.getStackTrace(e));
			}
		}

		// Keyed by id, so with duplicate ids the later one in the list wins.
		for(SanInterface interfaceInstance : javaInterfaces) {
			tempInterfaces.put(interfaceInstance.id(), interfaceInstance);
		}
		
		if (nativeInterfaces.size() > 0){
			// If initialize returns false, no native definition is registered.
			if (JNIFunctions.initialize()){
				try {
					logger.info("JNIFunctions.startLoadingNativeFunction : start");
					// The native loading runs in order: start with the definition count, then load
					// each function, then end.
					short returnCode = JNIFunctions.startLoadingNativeFunctions(nativeInterfaces.size());
					logger.info(String.format("JNIFunctions.startLoadingNativeFunction : end, result=%d", returnCode));
	
					for(SanInterface interfaceInstance : (ArrayList<SanInterface>)nativeInterfaces.clone()) {
						String libName = (String)interfaceInstance.getAttr("lib");
						String funcName = (String)interfaceInstance.getAttr("function");
						if (JNIFunctions.loadLibrary(libName)){
							logger.info("JNIFunctions.loadNativeFunctions : start");
							int functionIndex = JNIFunctions.loadNativeFunctions(libName, funcName);
							logger.info(String.format("JNIFunctions.loadNativeFunctions : end, functionIndex=%s", functionIndex));
							// A negative index means the function could not be loaded, and the
							// definition is removed.
							if (functionIndex >= 0) {
								interfaceInstance.putAttr("native", true);
								interfaceInstance.putAttr("function_index", functionIndex);
								logger.info(String.format("libName=%s, funcName=%s()" , libName, funcName));
							} else {
								nativeInterfaces.remove(interfaceInstance);
								logger.warning(String.format("can't load function : lib=%s, function=%s", libName, funcName));
							}
						}
					}
	
					logger.info("JNIFunctions.endLoadingNativeFunctions : start");
					returnCode = JNIFunctions.endLoadingNativeFunctions();
					logger.info(String.format("JNIFunctions.endLoadingNativeFunctions : end, result=%d", returnCode));
				} catch (Exception e) {
					logger.warning(SanLogger.getStackTrace(e));
				}
				
				// Native entries are put after the Java ones, so a native definition replaces a
				// Java one with the same id.
				for (SanInterface interfaceInstance : nativeInterfaces) {
					tempInterfaces.put(interfaceInstance.id(), interfaceInstance);
				}
			}
		}
		
		// The new map replaces the old one in one assignment.
		this.interfaces = tempInterfaces;
	}
	
	/**
	 * JAR内のインターフェース情報を読み込む.
	 */
	public void readInterfaces() {
		HashMap<String, SanInterface> tempInterfaces = new HashMap<String, SanInterface>();
		ArrayList<SanInterface> javaInterfaces = new ArrayList<SanInterface>();
		ArrayList<SanInterface> nativeInterfaces = new ArrayList<SanInterface>();
		ArrayList<String> nativeLibNames = new ArrayList<String>();
		//JAR指定
		JarFile jar = null;
		try {
			//リソースフォルダ取得
			Enumeration<JarEntry> atech;
			// Same jar lookup as readDatas(), using the define/define_interface/ resource.
			jar = ((JarURLConnection) this.getClass().getClassLoader().getResource("define/" + DIRECTORY_INTERFACE + "/").openConnection()).getJarFile();
			//ファイル全件取得
			atech = jar.entries();
			while (atech.hasMoreElements()) {
				JarEntry e = atech.nextElement();
				// "define_interface/"のフォルダを除外しファイルを取得する
				if (e.isDirectory() == false && e.getName().contains(DIRECTORY_INTERFACE) && e.getName().endsWith(".json")) {
					logger.info(e.getName());

					// Each JSON entry is opened by its name and parsed into a definition.
					SanInterface interfaceInstance = SanDataUtility.readInterfaceFromJSON(this.getClass().getClassLoader().getResourceAsStream(e.getName()), e.getName());
					if(interfaceInstance.getAttr("class") != null) {
						javaInterfaces.add(interfaceInstance);
					} else if(interfaceInstance.getAttr("lib") != null) {
						nativeInterfaces.add(interfaceInstance);
						nativeLibNames.add((String)interfaceInstance.getAttr("lib"));
					} else {
						logger.warning(String.format("Invalid File : fileName=%s", e.getName()));	
					}
				}
			}
		} catch (SanDataException e) {
			/** 全体エラーのハンドリング **/
			logger.warning(SanLogger.getStackTrace(e));
		} catch (IOException e) {
			logger.warning(SanLogger.getStackTrace(e));
		} finally {
			//ファイル読み込みを終える
			try {
				if (jar != null) jar.close();
			} catch (IOException ex) {
				logger.warning(SanLogger.getStackTrace(ex));
			}
		}
		
		// Same reflection and native resolution as readInterfaces(File), applied to the jar's
		// definitions.
		for(SanInterface interfaceInstance : (ArrayList<SanInterface>)javaInterfaces.clone()) {
			String className = (String)interfaceInstance.getAttr("class");
			String methodName = (String)interfaceInstance.getAttr("method");
			try {
				String paramClassName = String.format("%s.%s", SanRemoteObject.PACKAGE_FUNCTIONS, className);
				Class<?> clazz = Class.forName(paramClassName);
				Method method = clazz.getMethod(methodName, new Class[]{SanData.class, SanRequest.class, SanResponse.class});
				interfaceInstance.putAttr("native", false);
				interfaceInstance.putAttr("method_obj", method);
				logger.info(String.format("method=%s.%s()" , paramClassName, methodName));
			} catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
				javaInterfaces.remove(interfaceInstance);
				logger.warning(SanLogger.getStackTrace(e));
			}
		}

		for(SanInterface interfaceInstance : javaInterfaces) {
			tempInterfaces.put(interfaceInstance.id(), interfaceInstance);
		}
		
		if (nativeInterfaces.size() > 0){
			if (JNIFunctions.initialize()){
				try {
					logger.info("JNIFunctions.startLoadingNativeFunction : start");
					short returnCode = JNIFunctions.startLoadingNativeFunctions(nativeInterfaces.size());
					logger.info(String.format("JNIFunctions.startLoadingNativeFunction : end, result=%d", returnCode));
	
					for(SanInterface interfaceInstance : (ArrayList<SanInterface>)nativeInterfaces.clone()) {
						String libName = (String)interfaceInstance.getAttr("lib");
						String funcName = (String)interfaceInstance.getAttr("function");
						if (JNIFunctions.loadLibrary(libName)){
							logger.info("JNIFunctions.loadNativeFunctions : start");
							int functionIndex = JNIFunctions.loadNativeFunctions(libName, funcName);
							logger.info(String.format("JNIFunctions.loadNativeFunctions : end, functionIndex=%s", functionIndex));
							if (functionIndex >= 0) {
								interfaceInstance.putAttr("native", true);
								interfaceInstance.putAttr("function_index", functionIndex);
								logger.info(String.format("libName=%s, funcName=%s()" , libName, funcName));
							} else {
								nativeInterfaces.remove(interfaceInstance);
								logger.warning(String.format("can't load function : lib=%s, function=%s", libName, funcName));
							}
						}
					}
	
					logger.info("JNIFunctions.endLoadingNativeFunctions : start");
					returnCode = JNIFunctions.endLoadingNativeFunctions();
					logger.info(String.format("JNIFunctions.endLoadingNativeFunctions : end, result=%d", returnCode));
				} catch (Exception e) {
					logger.warning(SanLogger.getStackTrace(e));
				}
				
				for (SanInterface interfaceInstance : nativeInterfaces) {
					tempInterfaces.put(interfaceInstance.id(), interfaceInstance);
				}
			}
		}
		
		// As in the directory variant, the map is swapped in whole.
		this.interfaces = tempInterfaces;
	}
	
	/**
	 * サーバー状態を確認する.
	 * 
	 * @throws SanRmiException サーバー状態が稼動中でない場合
	 *
	 */
	protected void checkRmiServerStatus() throws SanRmiException {
		// 1 = 稼動中
		if (SanRmiServer.getStatus() != 1){
			// Every remote entry point calls this first. Calls are refused whenever the status is
			// not 1, even if the maps are loaded.
			throw SanRmiErrorCode.newException(SanRmiErrorCode.SERVER_NOT_READY);
		}
	}
	
	/**
	 * 隠しメンバーを除いたGeneralParameterを新規生成する。
	 * 
	 * @param sd 複製元GeneralParameterオブジェクト
	 * @param gp クライアント情報・実行オプションの取得元GeneralParameterオブジェクト
	 * @return 隠しメンバーを除いたGeneralParameterオブジェクト
	 * @throws SanDataException データアクセスエラーが発生した場合
	 */
	public static SanData newGeneralParameterInstance(SanData sd, SanData gp) throws SanDataException {
		// sd is the loaded template and gp is the client's parameter. Only the clone of sd is
		// changed.
		SanData newGP = sd.clone();
		
		// newObj creates ClientInfo on the clone. Its HostName is set only after the hidden
		// members are cleared.
		SanObject hostMember = newGP.newObj("ClientInfo");
		
//        清掃
		SanDataInternalUtility.clearHiddenMembersOfGeneralParameter(newGP);
        
        // gp must have ClientInfo. invoke has already checked this through getClientHostName.
        hostMember.putMember("HostName", gp.getObj("ClientInfo").getMember("HostName"));
        
        // RunOption is copied from the client as is.
        newGP.putMember("RunOption", gp.getMember("RunOption"));
        
		return newGP;
	}
	
	/**
	 * ストレージ情報をコピーする。
	 * 
	 * @param targetGP 整形先GeneralParameterオブジェクト
	 * @param sourceGP 整形元GeneralParameterオブジェクト
	 * @return ストレージ情報を設定したGeneralParameterオブジェクト
	 * @throws SanDataException データアクセスエラーが発生した場合
	 */
	public static SanData copyStorageInfoOfGeneralParameter(SanData targetGP, SanData sourceGP) throws SanDataException {
		// StorageInfo is created on the target before the source is checked.
		SanObject storageInfo = targetGP.newObj("StorageInfo");
		// A sourceGP without StorageInfo, as getStorageInfo allows, leaves StorageInfo empty.
		SanObject storageInfo2 = sourceGP.getObj("StorageInfo");		
		if (storageInfo2 == null) {
			return targetGP;
		}
        // Model and SerialNumber are copied as raw members, not read as ints as getStorageInfo
        // does.
        storageInfo.putMember("Model", storageInfo2.getMember("Model"));
        storageInfo.putMember("SerialNumber", storageInfo2.getMember("SerialNumber"));
        
		return targetGP;
	}
	
}
