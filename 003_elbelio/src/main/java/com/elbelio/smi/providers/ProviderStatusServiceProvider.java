/*
 * Dispatches on the method name, ignoring case. ShutdownService answers at once and ends the JVM
 * from a separate thread. The other three act on the service singleton and on the recorded status.
 * Any other name raises the standard method-not-supported error.
 */
package com.elbelio.smi.providers;

import com.elbelio.smi.cache.HitachiCacheMangerService;
import com.elbelio.smi.common.ProviderStatusUtils;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatus;
import com.elbelio.smi.common.ProviderStatusUtils.ProviderStatusDetailCode;
import com.ws.wbem.jserver.profiles.common.BaseInstanceProvider;

import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;
import javax.wbem.WBEMOperation;
import javax.wbem.WBEMOperationErrors;

/**
 * The provider of HITACHI_ProviderStatusService, whose methods the provider status tool calls:
 * SuspendService and StopService disconnect the provider's service, HitachiCacheMangerService,
 * from its arrays and record the status Suspended or Stopped; CancelSuspendService starts a
 * suspended service again; ShutdownService ends the server. Each returns 0 when done, else 1.
 */
public class ProviderStatusServiceProvider extends BaseInstanceProvider {

	private static final UnsignedInteger32 DONE = new UnsignedInteger32(0);
	private static final UnsignedInteger32 FAILED = new UnsignedInteger32(1);
	/** The time the answer to ShutdownService has to reach the client before the server ends. */
	private static final long SHUTDOWN_DELAY_MS = 1000;

	@Override
	public UnsignedInteger32 invokeMethod(CIMObjectPath pPath, String pMethodName, CIMArgument<?>[] pInArgs,
			CIMArgument<?>[] pOutArgs) throws WBEMException {
		mLogger.log(Level.INFO, "{0} called", pMethodName);
		if ("ShutdownService".equalsIgnoreCase(pMethodName)) {
			// The exit runs on its own thread after the delay, so this call can return DONE before
			// System.exit(0) ends the process.
			Thread exit = new Thread(() -> {
				try {
					Thread.sleep(SHUTDOWN_DELAY_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				System.exit(0);
			}, "ShutdownService");
			// Being a daemon, this thread does not by itself keep the JVM alive during the delay.
			exit.setDaemon(true);
			exit.start();
			return DONE;
		}
		HitachiCacheMangerService service = HitachiCacheMangerService.getService();
		if ("SuspendService".equalsIgnoreCase(pMethodName) || "StopService".equalsIgnoreCase(pMethodName)) {
			// Without a service singleton the call fails and leaves the status unchanged.
			if (null == service) {
				return FAILED;
			}
			service.close();
			// Suspend and Stop both close the service and differ only in the status recorded.
			// FAILED means that recording the status failed, even though the service is already
			// closed.
			return ProviderStatusUtils.setProviderStatus("StopService".equalsIgnoreCase(pMethodName) ? ProviderStatus.Stopped
					: ProviderStatus.Suspended, ProviderStatusDetailCode.NONE) ? DONE : FAILED;
		}
		if ("CancelSuspendService".equalsIgnoreCase(pMethodName)) {
			// Only a suspended provider can resume. When the status is Stopped or anything else,
			// FAILED is returned and nothing changes.
			if (null == service || ProviderStatus.Suspended != ProviderStatusUtils.getCurrentStatusEnum()) {
				return FAILED;
			}
			// The status is set to Initializing before the reset and its result is not checked, so
			// this path always returns DONE.
			ProviderStatusUtils.setProviderStatus(ProviderStatus.Initializing, ProviderStatusDetailCode.NONE);
			service.reset();
			return DONE;
		}
		throw WBEMOperationErrors.getMethodNotSupportedException(pPath, pMethodName, WBEMOperation.INVOKEMETHOD);
	}
}
