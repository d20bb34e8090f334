/*
 * Turns a cache notice that a pool nickname was modified into a modification indication for the
 * thin provisioning pool. It looks up the array by the nickname's serial number and finds the AOU
 * pool by ID. The instrumentation builds the current instance, and the server delivers the
 * indication.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.instrumentation.BaseInstrumentation;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.WBEMServer;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * Reports a changed pool nickname as a modification of its HITACHI_ThinProvisioningPool, whose
 * Label is the nickname, while the pools' instrumentation listens. Nickname additions and
 * deletions are ignored.
 */
public class PoolNickChanged implements CacheUpdateNotifier {

	private static final Logger mLogger = Logger.getLogger("com.elbelio.smis.logger.provider");

	private final BaseInstrumentation mPools;

	/**
	 * @param pools
	 *            the instrumentation of HITACHI_ThinProvisioningPool
	 */
	public PoolNickChanged(BaseInstrumentation pools) {
		mPools = pools;
	}

	@Override
	public <T extends Serializable> void cacheItemAdded(T pObj) {
		// Do Nothing
	}

	@Override
	public <T extends Serializable> void cacheItemDeleted(T pObj) {
		// Do Nothing
	}

	@Override
	public <T extends Serializable> void cacheItemModified(T pObj) {
		// When the instrumentation is not listening, nothing is built or delivered.
		if (mPools.isListening()) {
			// The cast assumes the notice carries a PoolNickname. Any other object ends in the
			// catch below as a ClassCastException and is logged.
			PoolNickname nick = (PoolNickname) pObj;
			try {
				RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping(nick.getSerialNumber());
				// A missing mapping is thrown so the single catch below logs it like the other
				// failures.
				if (null == device) {
					throw new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Could not get RMIMapping for device with serial number: " + nick.getSerialNumber());
				}
				// Only AOU pools are searched; a missing pool is logged and gives no indication.
				ThinPool tp = ThinPool.find(device.getRMIObject(), nick.getPoolID(), ThinPool.ThinPoolType.AOU);
				if (null == tp) {
					mLogger.severe("Unable to find a ThinPool that with ID: " + nick.getPoolID());
					return;
				}
				CIMObjectPath op = new CIMObjectPath(null, JServerProperties.getServerHost(), null, ProviderLibs
						.getImplementationNamespace(), "HITACHI_ThinProvisioningPool", null,
						"http://schemas.elbelio.com/wbem/wsman/1/vsp");
				CIMInstance newInst = mPools.generateInstance(op, null, tp);
				// The previous instance is the current one with Label set to the nickname from the
				// notice. The indication pairs the two instances.
				CIMInstance prevInst = newInst.deriveInstance(new CIMProperty<?>[] { new CIMProperty<String>("Label",
						CIMDataType.STRING_T, nick.getNickname(), false) });
				IndicationHelper helper = new IndicationHelper(WBEMServer.getServerHandle());
				WBEMServer.getServerHandle().deliverEvent(helper.createInstModificationInstance(newInst, prevInst), null);
			} catch (Throwable t) {
				mLogger.log(Level.SEVERE,
						"Caught exception trying to generate a HITACHI_ThinProvisioningPool modified indication instance", t);
			}
		}
	}
}
