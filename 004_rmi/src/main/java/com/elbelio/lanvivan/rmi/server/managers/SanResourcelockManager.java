/*
 * Tracks resource locks held for authenticated storage users and passes lock and unlock requests
 * on to named native interfaces of the shared remote object. Every lock and unlock method follows
 * the same path. It authenticates the caller, builds a fresh general parameter that carries the
 * account's properties, and calls robj.privateinvoke. If the result is error code 0, it updates
 * resourcelockMap and writes a success ErrorInfo into the caller's response; otherwise it copies
 * the native ErrorInfo into that response. resourcelockMap is the only state shared between calls,
 * and getLockStatus reads it. initialize must run before any other method, because it sets every
 * field.
 */
package com.elbelio.lanvivan.rmi.server.managers;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanDataInternalUtility;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanInterface;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiErrorCode;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.lanvivan.rmi.server.SanRemoteObject;
import com.elbelio.lanvivan.rmi.server.SanRmiServer;
import com.elbelio.lanvivan.util.SanLogger;

import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SanResourcelockManager {
	protected Logger logger;
	/**
	 * Maps each ResourcelockId to the status cached when it was locked. lockSystem and
	 * lockResource add entries, the unlock methods remove them when the native side reports
	 * nothing left locked, and unlockSystemAndResourceForcibly clears the whole map. Using a
	 * ConcurrentHashMap lets concurrent requests read and update entries without an outer lock.
	 */
	protected ConcurrentHashMap<Long, SanResourcelockStatus> resourcelockMap;

	// attribute
	protected SanRemoteObject robj;
	protected SanData generalParameter;
	protected SanAuthenticationManager authentificationManager;

	/**
	 * Bit index that must be set in the account's authority bitmap before
	 * unlockSystemAndResourceForcibly goes ahead.
	 */
	private static final int AUTHBIT_TASK_DELETE = 42;

	/**
	 * Fills every field from SanRmiServer's static accessors and creates a new, empty lock map.
	 * Calling it again drops every lock already tracked.
	 */
	public void initialize() {
		logger = SanRmiServer.getLogger();
		resourcelockMap = new ConcurrentHashMap<Long, SanResourcelockStatus>();
		robj = SanRmiServer.getRemoteObject();
		generalParameter = SanRmiServer.getGeneralParameter();
		authentificationManager = SanRmiServer.getAuthenticationManager();
	}

	/**
	 * Answers from resourcelockMap alone and makes no native call. The caller's
	 * AccountInfo.ResourcelockId must name a cached lock. A missing AccountInfo or id raises
	 * INVALID_ACCOUNT_INFO, and an unknown id raises INVALID_RESOURCELOCK_ID. Any SanDataException
	 * is logged with its stack trace and rethrown as INTERNAL_ERROR.
	 */
	public SanData getLockStatus(SanData generalParameterData) throws SanRmiException {
		logger.info("start");
		SanData responseData = null;
		try {
			SanObject accountInfoObj = generalParameterData.getObj("AccountInfo");
			if (accountInfoObj == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO,
						"AccountInfo=null");
			}
			// The member must be stored as a Long, or the cast fails.
			Long resourcelockId = (Long) accountInfoObj.getMember("ResourcelockId");
			if (resourcelockId == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO,
						"AccountInfo.ResourcelockId=null");
			}

			SanResourcelockStatus LockStatus = resourcelockMap.get(resourcelockId);
			if (LockStatus != null) {
				logger.info(String.format("locked : ResourcelockId=%d", resourcelockId));
				// The order matters here. A new general parameter is built from the template and
				// the caller's data, and storage info is copied in. The cached status then writes
				// its AccountInfo, with ResourcelockId and any locked bitmap, and the caller's
				// hidden members are copied last.
				SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
						generalParameterData);
				SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
				responseData = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
						LockStatus.copyProperties(newgp), generalParameterData);
			} else {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_RESOURCELOCK_ID,
						String.format("ResourcelockId=%d", resourcelockId));
			}
		} catch (SanDataException e) {
			logger.severe(SanLogger.getStackTrace(e));
			throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR);
		}
		logger.info("end");
		return responseData;
	}

	/**
	 * Supports two ways to authenticate. With a null resourcelockId, the credentials go to the
	 * authentication manager. With an id, no credentials are checked: the account cached with that
	 * lock is reused, so the id alone identifies the caller. Every failure returns null. ErrorInfo
	 * is written only when response is non-null, and an authentication exception is rethrown only
	 * on the credential path with a null response.
	 */
	protected SanUserAccount authenticateStorageUser(SanData generalParameterData,
			String username ,String password, int ssoOption, Long resourcelockId, SanResponse response) throws SanDataException,
			SanRmiException {
		SanUserAccount AccountInfo = null;
		if (resourcelockId == null) {
			try {
				AccountInfo = authentificationManager.authenticateStorageUser(
						generalParameterData, username, password, ssoOption, null);
			} catch(SanRmiException e) {
				if(response != null) {
					SanObject errorInfoObj = response.newObj("ErrorInfo");
					// An exception code of 4000 is reported as ErrorCode 4000 with MessageId {2,
					// 8000}. Every other code becomes ErrorCode 3000 with MessageId {1, 5014}.
					if(e.getCode()==4000) {
						errorInfoObj.putInt("ErrorCode", 4000);
						errorInfoObj.putIntArray("MessageId", new int[]{2, 8000});
					}
					else {
						errorInfoObj.putInt("ErrorCode", 3000);
						errorInfoObj.putIntArray("MessageId", new int[]{1, 5014});
					}
					return null;
				}
				else {
					throw e;
				}
			}
		} else {
			SanResourcelockStatus LockStatus = resourcelockMap.get(resourcelockId);
			if (LockStatus != null) {
				AccountInfo = LockStatus.getUserAccount();
			} else {
				// For an unknown id with a null response, the method returns null after only this
				// warning.
				logger.warning(String.format("Aucentication NG : resourcelockId=%d", resourcelockId));
				if(response != null) {
					SanObject errorInfoObj = response.newObj("ErrorInfo");
					errorInfoObj.putInt("ErrorCode", 3000);
					errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
				}
				return null;
			}
		}
		return AccountInfo;
	}

	/**
	 * Creates a system lock. The ResourcelockId in the request may be null, in which case
	 * authentication uses the credentials. Returns the new status on success and null on every
	 * failure, with the details left in response when one is given.
	 */
	public SanResourcelockStatus lockSystem(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

		String username = requestData.getString("UserName");
		String password = requestData.getString("Password");
		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");
		int ssoOption = requestData.getInt("SsoOption");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				username, password, ssoOption, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANlockSystem");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putString("UserName",username);
		reqForSan.putString("Password",password);
		reqForSan.putInt("SsoOption", ssoOption);
		reqForSan.putMember("ResourcelockId", resourcelockId);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		// The account's properties are written into newgp under a new AccountInfo, so the native
		// call is made as the authenticated account.
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			// From here on the id comes from the native response rather than the request, so a
			// request sent without an id is keyed by whatever id the native side returns.
			resourcelockId = (Long) responseForSan.getMember("ResourcelockId");
			logger.info(String.format("lockSystem OK : resourcelockId=%d", resourcelockId));

			// A system lock stores no bitmap. put replaces any entry already held under the same
			// id.
			SanResourcelockStatus resourcelockStatus = new SanResourcelockStatus(resourcelockId,
					AccountInfo, true, null);
			resourcelockMap.put(resourcelockId, resourcelockStatus);

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
				response.putMember("ResourcelockId", resourcelockId);
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));
			return resourcelockStatus;

		} else {
			// On native failure, the ErrorCode and MessageId are copied unchanged from the native
			// ErrorInfo into the caller's response.
			logger.warning(String.format("lockSystem NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}

			return null;
		}
	}


	/**
	 * Authenticates with null credentials, so in practice it relies on the request's
	 * ResourcelockId naming a cached lock. If the id is missing, the credential path is taken with
	 * a null user name and password. The method returns null on success as well as on failure, so
	 * callers read the outcome from response.
	 */
	public SanResourcelockStatus unlockSystem(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				null, null, 0, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANunlockSystem");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putMember("ResourcelockId", resourcelockId);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			logger.info(String.format("unlockSystem OK : resourcelockId=%d", resourcelockId));

			boolean lockStatus = responseForSan.getBoolean("LockStatus");
			// The entry is removed only when the native side reports LockStatus false. While it
			// reports true, the id stays cached and can still authenticate later calls.
			if (lockStatus == false) {
				resourcelockMap.remove(resourcelockId);
			}

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
				response.putMember("LockStatus", responseForSan.getMember("LockStatus"));
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return null;
		} else {
			logger.warning(String.format("unlockSystem NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}
			return null;
		}
	}

	/**
	 * Follows the same flow as unlockSystem, but on success it removes the entry whatever the
	 * native side reports, and it does not pass LockStatus back to the caller.
	 */
	public SanResourcelockStatus unlockSystemForcibly(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

	    // System ロックの強制解放

		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				null, null, 0, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANunlockSystemForcibly");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putMember("ResourcelockId", resourcelockId);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			logger.info(String.format("unlockSystemForcibly OK : resourcelockId=%d", resourcelockId));

			resourcelockMap.remove(resourcelockId);

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return null;
		} else {
			logger.warning(String.format("unlockSystemForcibly NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}
			return null;
		}
	}
	
	/**
	 * Creates a resource-group lock. After authentication, the request must carry a
	 * ResourceGroupBitmap; if it does not, the method returns null with ErrorCode 3000 and
	 * MessageId {2, 8005}. On success the status is keyed by the id from the native response, and
	 * both that id and the bitmap are returned in response.
	 */
	public SanResourcelockStatus lockResource(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

		String username = requestData.getString("UserName");
		String password = requestData.getString("Password");
		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");
		int ssoOption = requestData.getInt("SsoOption");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				username, password, ssoOption, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		BitSet resourceGroupBitmap = (BitSet) requestData.getMember("ResourceGroupBitmap");
		if (resourceGroupBitmap == null) {
			// 権限なし(2,8005)
			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 3000);
				errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
			}
			return null;
		}

		// 該当リソースグループの排他
		SanInterface NativeIF = robj.getInterface("NativeSANlockResource");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putString("UserName",username);
		reqForSan.putString("Password",password);
		reqForSan.putInt("SsoOption", ssoOption);
		reqForSan.putMember("ResourcelockId",resourcelockId);
		reqForSan.putBitSet("ResourceGroupBitmap",resourceGroupBitmap);
		
		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);

		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			Long lockedResourcelockId = (Long) responseForSan.getMember("ResourcelockId");
			logger.info(String.format("lockResource OK : resourcelockId=%d", lockedResourcelockId));

			// The cached bitmap is the one the request asked for, read again from the request, not
			// anything reported by the native response. The status constructor clones it.
			BitSet newResourceGroupBitmap = (BitSet) requestData.getMember("ResourceGroupBitmap");
			SanResourcelockStatus resourcelockStatus = new SanResourcelockStatus(lockedResourcelockId,
					AccountInfo, false, newResourceGroupBitmap);
			resourcelockMap.put(lockedResourcelockId, resourcelockStatus);

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
				response.putMember("ResourcelockId", lockedResourcelockId);
				response.putMember("ResourceGroupBitmap", newResourceGroupBitmap);
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return resourcelockStatus;

		} else {
			// The warning logs the request's id, which may be null, because no id came back.
			logger.warning(String.format("lockResource NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}
			return null;
		}

	}

	/**
	 * Releases resource groups under a cached lock and hands the bitmap from the native response
	 * back to the caller. The cached status keeps the bitmap it was created with; only its removal
	 * depends on the response.
	 */
	public SanResourcelockStatus unlockResource(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				null, null, 0, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		BitSet resourceGroupBitmap = (BitSet) requestData.getMember("ResourceGroupBitmap");
		if (resourceGroupBitmap == null) {
			// 権限なし(2,8005)
			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 3000);
				errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
			}
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANunlockResource");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putMember("ResourcelockId",resourcelockId);
		reqForSan.putBitSet("ResourceGroupBitmap",resourceGroupBitmap);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			logger.info(String.format("unlockResource OK : resourcelockId=%d", resourcelockId));

			BitSet unlockResourceGroupBitmap = responseForSan.getBitSet("ResourceGroupBitmap");
			// If the returned bitmap has no set bit, nextSetBit(0) gives -1 and the lock is
			// forgotten. For example, {} gives -1 and the entry is removed, while {3} gives 3 and
			// the entry is kept.
			int index = unlockResourceGroupBitmap.nextSetBit(0);
			if (index < 0){
				resourcelockMap.remove(resourcelockId);
			}

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
				response.putMember("ResourceGroupBitmap", unlockResourceGroupBitmap);
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return null;
		} else {
			logger.warning(String.format("unlockResource NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}
			return null;
		}

	}


	/**
	 * Follows the same flow as unlockResource, sent to the forcible native interface. The entry is
	 * removed only when the returned bitmap is empty.
	 */
	public SanResourcelockStatus unlockResourceForcibly(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {

		Long resourcelockId = (Long) requestData.getMember("ResourcelockId");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				null, null, 0, resourcelockId, response);
		if (AccountInfo == null) {
			return null;
		}

		BitSet resourceGroupBitmap = (BitSet) requestData.getMember("ResourceGroupBitmap");
		if (resourceGroupBitmap == null) {
			// 権限なし(2,8005)
			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 3000);
				errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
			}
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANunlockResourceForcibly");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putMember("ResourcelockId",resourcelockId);
		reqForSan.putBitSet("ResourceGroupBitmap",resourceGroupBitmap);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			logger.info(String.format("unlockResourceForcibly OK : resourcelockId=%d", resourcelockId));

			BitSet unlockResourceGroupBitmap = responseForSan.getBitSet("ResourceGroupBitmap");
			int index = unlockResourceGroupBitmap.nextSetBit(0);
			if (index < 0){
				resourcelockMap.remove(resourcelockId);
			}

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
				response.putMember("ResourceGroupBitmap", unlockResourceGroupBitmap);
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return null;
		} else {
			logger.warning(String.format("unlockResourceForcibly NG : resourcelockId=%d, errorCode=%d",
					resourcelockId, responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));

			}
			return null;
		}

	}

	/**
	 * Always authenticates by credentials, because it passes a null id, and then needs two grants:
	 * the all-resource-groups flag, and bit AUTHBIT_TASK_DELETE of the authority bitmap. Either
	 * missing gives ErrorCode 3000 with MessageId {2, 8005}. On success the whole lock map is
	 * cleared, dropping every user's tracked locks.
	 */
	public SanResourcelockStatus unlockSystemAndResourceForcibly(SanData generalParameterData,
			SanRequest requestData, SanResponse response) throws SanDataException, SanRmiException {


		String username = (String) requestData.getMember("UserName");
		String password = (String) requestData.getMember("Password");
		// The member is read as an Integer and unboxed, so a missing SsoOption throws
		// NullPointerException here.
		int ssoOption = (Integer) requestData.getMember("SsoOption");

		// 認証
		SanUserAccount AccountInfo = this.authenticateStorageUser(generalParameterData,
				username, password, ssoOption, null, response);
		if (AccountInfo == null) {
			return null;
		}

		//　権限チェック
		if(!AccountInfo.isAllResourcegroup()) {
			logger.warning(String.format("unlockSystemAndResourceForcibly NG : AccountInfo.allResourceGroups=false"));

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 3000);
				errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
			}
			return null;
		}
		// getAuthorityBitmap returns a clone, so this check reads a copy of the account's bits.
		if(!AccountInfo.getAuthorityBitmap().get(AUTHBIT_TASK_DELETE)) {
			logger.warning(String.format("unlockSystemAndResourceForcibly NG : AccountInfo.authorityBitmap=%s", 
					AccountInfo.getAuthorityBitmap().toString()));

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 3000);
				errorInfoObj.putIntArray("MessageId", new int[]{2, 8005});
			}
			return null;
		}

		SanInterface NativeIF = robj.getInterface("NativeSANunlockSystemAndResourceForcibly");
		SanRequest reqForSan = NativeIF.getRequest().clone();
		reqForSan.putMember("UserName",username);
		reqForSan.putMember("Password",password);
		reqForSan.putMember("SsoOption",ssoOption);

		SanData newgp = SanRemoteObject.newGeneralParameterInstance(generalParameter,
				generalParameterData);
		SanRemoteObject.copyStorageInfoOfGeneralParameter(newgp, generalParameterData);
		SanData storageUserGP = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(
				AccountInfo.copyProperties(newgp), generalParameterData);
		SanResponse responseForSan = robj.privateinvoke(NativeIF, storageUserGP, reqForSan);
		if (responseForSan.errorCode() == 0) {
			logger.info(String.format("unlockSystemAndResourceForcibly OK : UserName=%s, Password=%s",
					username, "****"));

			// Clears every cached id, so later calls that authenticate by ResourcelockId fail
			// until something is locked again.
			resourcelockMap.clear();

			if(response != null) {
				SanObject errorInfoObj = response.newObj("ErrorInfo");
				errorInfoObj.putInt("ErrorCode", 0);
				errorInfoObj.putIntArray("MessageId", new int[]{0, 0});
			}

			logger.info(String.format("resourcelockMap.size=%d", resourcelockMap.size()));

			return null;
		} else {
			logger.warning(String.format("unlockSystemAndResourceForcibly NG : UserName=%s, Password=%s, errorCode=%d",
					username, "****", responseForSan.errorCode()));

			if(response != null) {
				SanObject errorInfoObjSrc = responseForSan.getObj("ErrorInfo");

				SanObject errorInfoObjDest = response.newObj("ErrorInfo");
				errorInfoObjDest.putMember("ErrorCode", errorInfoObjSrc.getMember("ErrorCode"));
				errorInfoObjDest.putMember("MessageId", errorInfoObjSrc.getMember("MessageId"));
				
			}
			return null;
		}


	}

}
