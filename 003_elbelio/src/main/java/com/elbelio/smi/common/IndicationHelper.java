/*
 * Builds HITACHI_InstCreation, HITACHI_InstDeletion and HITACHI_InstModification indication
 * instances around a source CIM instance. The three public methods differ only in the class name,
 * and in whether a previous instance is attached. They build the same property set: source, model
 * path, host and current time. The indication's path takes the source's namespace and has no keys.
 * The helper only builds the instances; delivering them is the caller's job.
 */
package com.elbelio.smi.common;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMDataType;
import javax.cim.CIMDateTime;
import javax.cim.CIMDateTimeAbsolute;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.provider.ProviderHandle;

/**
 * Makes the life-cycle indications of the provider's instances: HITACHI_InstCreation,
 * HITACHI_InstDeletion and HITACHI_InstModification, in the source instance's namespace, which
 * the instrumentation classes deliver through the server's handle.
 */
public class IndicationHelper {

	/**
	 * @param pHandle
	 *            the server's handle, through which the caller delivers the indications
	 */
	public IndicationHelper(ProviderHandle pHandle) {
	}

	/**
	 * @param pSource
	 *            the new instance
	 * @return its creation indication
	 */
	public CIMInstance createInstCreationInstance(CIMInstance pSource) {
		return create("HITACHI_InstCreation", pSource, null);
	}

	/**
	 * @param pSource
	 *            the instance that is gone
	 * @return its deletion indication
	 */
	public CIMInstance createInstDeletionInstance(CIMInstance pSource) {
		return create("HITACHI_InstDeletion", pSource, null);
	}

	/**
	 * @param pSource
	 *            the instance as it is now
	 * @param pPrevious
	 *            the instance as it was
	 * @return its modification indication
	 */
	public CIMInstance createInstModificationInstance(CIMInstance pSource, CIMInstance pPrevious) {
		return create("HITACHI_InstModification", pSource, pPrevious);
	}

	private static CIMInstance create(String pClassName, CIMInstance pSource, CIMInstance pPrevious) {
		CIMObjectPath src = pSource.getObjectPath();
		List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
		props.add(new CIMProperty<CIMInstance>("SourceInstance", CIMDataType.OBJECT_T, pSource, false));
		// The model path is rebuilt with only the object name and keys, leaving out host and
		// namespace, so its string form names the instance independently of where it lives.
		props.add(new CIMProperty<String>("SourceInstanceModelPath", CIMDataType.STRING_T, new CIMObjectPath(null, null,
				null, null, src.getObjectName(), src.getKeys()).toString(), false));
		props.add(new CIMProperty<String>("SourceInstanceHost", CIMDataType.STRING_T, src.getHost(), false));
		// The time is taken when the indication is built, not when the source changed.
		props.add(new CIMProperty<CIMDateTime>("IndicationTime", CIMDataType.DATETIME_T, new CIMDateTimeAbsolute(), false));
		// Only the modification indication passes a previous instance; creation and deletion pass
		// null, so they lack PreviousInstance.
		if (null != pPrevious) {
			props.add(new CIMProperty<CIMInstance>("PreviousInstance", CIMDataType.OBJECT_T, pPrevious, false));
		}
		return new CIMInstance(new CIMObjectPath(null, null, null, src.getNamespace(), pClassName, null), props
				.toArray(new CIMProperty<?>[props.size()]));
	}
}
