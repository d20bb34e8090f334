/*
 * Authenticates storage users through a native interface and caches successful logins in memory
 * for one minute. initialize must run first: it sets the logger, cache, remote object and general
 * parameter, and starts a daemon timer that purges stale entries. The detailed
 * authenticateStorageUser either fills a caller's response with ErrorInfo and AccountInfo or, when
 * the response is null, signals failure by exception. The one-argument overload uses that
 * exception mode, and turns the AccountInfo in an internal parameter into a fresh general
 * parameter with the account's properties applied.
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

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class SanAuthenticationManager {

	protected Logger logger;

	/**
	 * Keyed by user name. Each SanUserAccount keeps the password and the time of its native
	 * authentication, which both the timer and the lookup compare against a 60 000 ms limit.
	 */
	protected ConcurrentHashMap<String, SanUserAccount> useraccountMap;

	protected SanRemoteObject robj;

	protected SanData generalParameter;

	public void initialize() {
		logger = SanRmiServer.getLogger();

		useraccountMap = new ConcurrentHashMap<>();

		robj = SanRmiServer.getRemoteObject();

		generalParameter = SanRmiServer.getGeneralParameter();

		startRemovalTaskOfUserAccount();
	}

	/**
	 * <p>
	 * Remove an expired User Account in Map periodically.
	 */
	protected void startRemovalTaskOfUserAccount() {
		TimerTask removalTask = new TimerTask() {
			@Override
			public void run() {
				logger.info(String.format("RemovalTaskOfUserAccount : start : useraccountMap.size=%d", useraccountMap.size()));

				long now = System.currentTimeMillis();

				// Removing entries while iterating is permitted here, because ConcurrentHashMap
				// iterators never throw ConcurrentModificationException and tolerate concurrent
				// updates.
				for (Map.Entry<String, SanUserAccount> e : useraccountMap.entrySet()) {
					SanUserAccount userAccount = e.getValue();

					// An entry expires once 60 s have passed since its auth time, or when that
					// time lies in the future, as happens after the clock is set back. For
					// example, authTime 1 000 and now 61 000 give a difference of 60 000, so the
					// entry is removed.
					if ((now - userAccount.getAuthTime() >= 60000L) || (now - userAccount.getAuthTime() < 0)) {
						useraccountMap.remove(e.getKey());
					}
				}

				logger.info(String.format("RemovalTaskOfUserAccount : end   : useraccountMap.size=%d", useraccountMap.size()));
			}
		};
		// The timer runs as a daemon, so it does not keep the JVM alive. The first sweep runs 180
		// s after start and then every 90 s, so an expired entry can stay in the map for a while;
		// the lookup below checks the age itself.
		new Timer(true).schedule(removalTask, 180000L, 90000L);
	}

	public SanUserAccount authenticateStorageUser(SanData internalParameter, String userName, String password, int ssoOption, SanResponse response) throws SanRmiException, SanDataException {
		logger.info("start");

		// A null name or password yields ErrorCode 3000 with MessageId {20020, 107095} when a
		// response is given, and an INVALID_ACCOUNT_INFO exception otherwise.
		if ((userName == null) || (password == null)) {
			logger.info("(userName == null) || (password == null)");
			if (response != null) {
				SanObject errorInfo = response.newObj("ErrorInfo");
				errorInfo.putInt("ErrorCode", 3000);
				errorInfo.putIntArray("MessageId", new int[] { 20020, 107095 });
				return null;
			}
			throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, String.format("UserName=%s", userName));
		}

		long now = System.currentTimeMillis();

		SanUserAccount userAccount = null;
		// Only SsoOption 0 consults the cache. A fresh entry is answered from memory without the
		// native call, while a missing or expired entry falls through to it. Any other option
		// always goes to the native call.
		if (ssoOption == 0) {
			userAccount = useraccountMap.get(userName);

			if (userAccount == null) {
				logger.info("userAccount == null");

			} else if ((now - userAccount.getAuthTime() >= 60000L) || (now - userAccount.getAuthTime() < 0)) {
				logger.info(String.format("useraccountMap.remove : userName=%s", userName));

				useraccountMap.remove(userName);
				userAccount = null;

			} else {
				// A password that does not match a fresh cached entry fails at once without
				// consulting the native call, and the entry stays cached until it expires.
				if (password.equals(userAccount.getPassword())) {
					logger.info(String.format("Aucentication OK : userName=%s", userName));

					if (response != null) {
						SanObject errorInfo = response.newObj("ErrorInfo");
						errorInfo.putInt("ErrorCode", 0);
						errorInfo.putIntArray("MessageId", new int[] { 0, 0 });

						SanObject accountInfo = response.newObj("AccountInfo");
						accountInfo.putBitSet("AuthBitmap", userAccount.getAuthorityBitmap());
						accountInfo.putBitSet("ResourceGroupBitmap", userAccount.getAvailableResourcegroups());
						accountInfo.putBoolean("AllResourceGroup", userAccount.isAllResourcegroup());
					}
				} else {
					logger.info(String.format("Aucentication NG : userName=%s", userName));

					userAccount = null;

					if (response != null) {
						SanObject errorInfo = response.newObj("ErrorInfo");
						errorInfo.putInt("ErrorCode", 3000);
						errorInfo.putIntArray("MessageId", new int[] { 20020, 107095 });
					} else {
						throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, String.format("UserName=%s", userName));
					}
				}

				logger.info("end");

				return userAccount;
			}
		}

		SanInterface sint = robj.getInterface("NativeSANauthenticateStorageUser");

		SanRequest req = sint.getRequest().clone();
		req.putString("UserName", userName);
		req.putString("Password", password);
		req.putInt("SsoOption", ssoOption);

		SanResponse res = robj.privateinvoke(sint, internalParameter, req);
		// errorCode 0 means success. The bitmaps and the AllResourceGroup flag come from the
		// native AccountInfo, and the cached time is the value of now taken before the call.
		if (res.errorCode() == 0) {
			logger.info(String.format("Aucentication OK : userName=%s", userName));

			SanObject resAccountInfo = res.getObj("AccountInfo");
			userAccount = new SanUserAccount(//
					userName, //
					password, //
					resAccountInfo.getBitSet("AuthBitmap"), //
					resAccountInfo.getBitSet("ResourceGroupBitmap"), //
					resAccountInfo.getBoolean("AllResourceGroup"), //
					now //
			);
			// Only SsoOption 0 results are cached, which matches the lookup above.
			if (ssoOption == 0) {
				useraccountMap.put(userName, userAccount);
			}

			if (response != null) {
				SanObject errorInfo = response.newObj("ErrorInfo");
				errorInfo.putInt("ErrorCode", 0);
				errorInfo.putIntArray("MessageId", new int[] { 0, 0 });

				SanObject accountInfo = response.newObj("AccountInfo");
				accountInfo.putBitSet("AuthBitmap", userAccount.getAuthorityBitmap());
				accountInfo.putBitSet("ResourceGroupBitmap", userAccount.getAvailableResourcegroups());
				accountInfo.putBoolean("AllResourceGroup", userAccount.isAllResourcegroup());
			}
		} else {
			logger.info(String.format("Aucentication NG : userName=%s, errorCode=%d", userName, res.errorCode()));

			// With a response, the native ErrorCode and MessageId are copied across as they are.
			// Without a response, code 4000 becomes GUM_CONNECTTION_ERROR and any other code
			// becomes INVALID_ACCOUNT_INFO.
			if (response != null) {
				SanObject errorInfo = response.newObj("ErrorInfo");
				SanObject resErrorInfo = res.getObj("ErrorInfo");
				errorInfo.putMember("ErrorCode", resErrorInfo.getMember("ErrorCode"));
				errorInfo.putMember("MessageId", resErrorInfo.getMember("MessageId"));
			} else if (res.errorCode() == 4000) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.GUM_CONNECTTION_ERROR);
			} else {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, String.format("UserName=%s", userName));
			}
		}

		logger.info("end");

		return userAccount;
	}

	public SanData authenticateStorageUser(SanData internalParameter) throws SanRmiException {
		logger.info("start");

		SanData retValue = null;
		try {
			// AccountInfo must hold a non-null UserName and Password. Each missing piece throws
			// INVALID_ACCOUNT_INFO naming that member, and this propagates because only
			// SanDataException is caught below.
			SanObject accountInfo = internalParameter.getObj("AccountInfo");
			if (accountInfo == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, "AccountInfo=null");
			}

			String userName = (String) accountInfo.getMember("UserName");
			if (userName == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, "AccountInfo.UserName=null");
			}
			String password = (String) accountInfo.getMember("Password");
			if (password == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, "AccountInfo.Password=null");
			}
			// Passing null as the response makes each failed check in the detailed overload throw
			// instead of writing ErrorInfo.
			SanUserAccount userAccount = authenticateStorageUser(internalParameter, userName, password, accountInfo.getInt("SsoOption"), null);
			if (userAccount == null) {
				throw SanRmiErrorCode.newException(SanRmiErrorCode.INVALID_ACCOUNT_INFO, String.format("UserName=%s", userName));
			}

			// Builds a new general parameter from the server's template and the internal
			// parameter, copies storage info into it, applies the account's properties, then
			// copies hidden members. A SanDataException at any of these steps is logged and
			// rethrown as INTERNAL_ERROR.
			SanData generalParameterCopy = SanRemoteObject.newGeneralParameterInstance(generalParameter, internalParameter);
			SanRemoteObject.copyStorageInfoOfGeneralParameter(generalParameterCopy, internalParameter);
			retValue = SanDataInternalUtility.copyHiddenMembersOfGeneralParameter(userAccount.copyProperties(generalParameterCopy), internalParameter);

		} catch (SanDataException e) {
			logger.severe(SanLogger.getStackTrace(e));

			throw SanRmiErrorCode.newException(SanRmiErrorCode.INTERNAL_ERROR);
		}

		logger.info("end");

		return retValue;
	}

}
