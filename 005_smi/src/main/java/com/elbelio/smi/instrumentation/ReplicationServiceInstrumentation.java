/*
 * Serves the CIM ReplicationService for each managed storage system and runs its two extrinsic
 * methods. enumerate and getInstance build a fixed instance whose four keys come from
 * generateObjectPath, and invokeMethod picks the handler by method name. CreateElementReplica
 * parses and checks its arguments through the nested params class, whose constructor throws id-4
 * WBEMExceptions that the handler turns into return code 5, then submits a CreateElementReplica
 * job. ModifyReplicaSynchronization checks its arguments inline, resolves both volumes of the
 * named snapshot synchronization to DeviceNumbers and submits a job on them. Both handlers return
 * 4096 with the job path in the first out argument once a job is created, and 4 when it is not or
 * when a Throwable is caught in their try block.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;
import com.elbelio.smi.common.ResourceRestriction;
import com.elbelio.smi.common.ThinPool;
import com.elbelio.smi.jobs.CreateElementReplica;
import com.elbelio.smi.jobs.ModifyReplicaSynchronization;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

public class ReplicationServiceInstrumentation extends BaseInstrumentation
{

	/**
	 * Holds the parsed CreateElementReplica arguments. The constructor resets every field, parses
	 * the arguments and then validates them, so a built instance always has a non-null
	 * sourceElement and dnSourceElement. It has a resolved targetThinPoolPool whenever targetPool
	 * is set. Any rule that fails throws instead of returning a partly filled object.
	 */
	public class CreateElementReplicaParams 
	{

		String elementName;
		/**
		 * Stays -1 unless a SyncType argument is accepted; after that it is only 7 or 8.
		 */
		int syncType;
		int mode;
		int waitForCopyState;

		CIMObjectPath sourceElement;
		CIMObjectPath sourceAccessPoint;
		CIMObjectPath targetElement;	//Input 'null' is the only supported value.


		CIMInstance replicationSettingData;


		CIMObjectPath targetSettingGoal;
		CIMObjectPath targetPool;

		/**
		 * Resolved by validateParams from the DeviceID key of sourceElement on this device;
		 * non-null once the constructor returns.
		 */
		private DeviceNumber dnSourceElement;
		private final RMIObjectMapping device;
		/**
		 * Set only by validateParams when a TargetPool argument was given and ProviderLibs found
		 * the pool.
		 */
		private ThinPool targetThinPoolPool;

		@SuppressWarnings("unchecked")
		public CreateElementReplicaParams( RMIObjectMapping device, final CIMArgument<?>[] args  ) throws WBEMException
		{
			// Unlike the checks below, this exception is built without id 4, so
			// extrinsic_CreateElementReplica rethrows it and its outer handler reports Failed (4)
			// rather than Invalid_Parameter (5).
			if( null == args )
				throw new WBEMException("CreateElementReplica parameters are null");
			this.device = device;
			this.elementName = null;
			this.waitForCopyState =-1;
			this.mode = -1;
			this.syncType = -1;
			this.replicationSettingData = null;
			this.targetPool = null;
			this.targetSettingGoal = null;
			this.targetElement = null;
			this.sourceAccessPoint = null;
			this.sourceElement = null;


			// Parsing must come first because validateParams depends on sourceElement, targetPool
			// and syncType. Cross-argument rules such as SyncType 8 needing TargetPool therefore
			// hold whatever order the client sends the arguments in.
			processParameters(args);
			//check if we have a source element..
			validateParams();



		}

		public DeviceNumber getDnSourceElement()
		{
			return dnSourceElement;
		}

		public String getElementName()
		{
			return elementName;
		}

		public int getMode()
		{
			return mode;
		}

		public CIMInstance getReplicationSettingData()
		{
			return replicationSettingData;
		}

		public CIMObjectPath getSourceAccessPoint()
		{
			return sourceAccessPoint;
		}

		public CIMObjectPath getSourceElement()
		{
			return sourceElement;
		}

		public int getSyncType()
		{
			return syncType;
		}

		public CIMObjectPath getTargetElement()
		{
			return targetElement;
		}

		public CIMObjectPath getTargetPool()
		{
			return targetPool;
		}

		public CIMObjectPath getTargetSettingGoal()
		{
			return targetSettingGoal;
		}

		public ThinPool getTargetThinPool()
		{
			return targetThinPoolPool;
		}

		public int getWaitForCopyState()
		{
			return waitForCopyState;
		}

		/**
		 * Returns true only when ReplicationSettingData was given and its DesiredCopyMethodology
		 * equals ProviderConstants.UINT16_TEN. A missing property reads as null and gives false,
		 * as does a call without ReplicationSettingData.
		 */
		public boolean isSnapAndClone()
		{
			boolean ret = false;
			if (null != this.replicationSettingData && null != this.replicationSettingData )
			{
				UnsignedInteger16 dcmUint = (UnsignedInteger16)this.replicationSettingData.getPropertyValue("DesiredCopyMethodology");
				if(null != dcmUint && ProviderConstants.UINT16_TEN.compareTo(dcmUint)==0){
					ret = true;
				}
			}
			return ret;
		}

		/**
		 * Matches argument names case-insensitively and checks each recognised argument as it is
		 * read, so the first bad one throws an id-4 WBEMException and the rest are not examined.
		 * Null array entries are skipped. A name that appears twice keeps the later value.
		 */
		private void processParameters(final CIMArgument<?>[] args) throws WBEMException
		{
			String argName;
			for( CIMArgument<?> arg : args)
			{
				if (null == arg)
				{
					continue;
				}
				argName = arg.getName();
				

				if( "ElementName".equalsIgnoreCase( argName ) )
				{
					this.elementName = (String) arg.getValue();
					// The name and the limit 32 are handed to ProviderLibs.isElementNameValid. Its
					// rejection is reported with id 4 like every other argument error.
					if(! ProviderLibs.isElementNameValid( this.elementName, 32)	)
					{
						throw new WBEMException(4,String.format("%s %s: \"%s\" is not valid elementName.",
										this.elementName, "CreateElementReplica","ElementName"
										));
					}
				}
				else if ("SourceAccessPoint".equalsIgnoreCase( argName ) )
				{
					this.sourceAccessPoint = (CIMObjectPath) arg.getValue();
				}
				else if ("ReplicationSettingData".equalsIgnoreCase( argName ) )
				{
					this.replicationSettingData = (CIMInstance) arg.getValue();
				}
				else if ("SourceAccessPoint".equalsIgnoreCase( argName ) )
				{
					this.sourceAccessPoint = (CIMObjectPath) arg.getValue();
				}
				else if ("TargetElement".equalsIgnoreCase( argName ) )
				{
					// The value is never stored; only a null TargetElement is accepted, so the
					// field keeps the null set in the constructor.
					if( null != arg.getValue())
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5) because the method argument \""
								+ argName + "\"" +
									"had a non-null value but only " +
									"null is supported" );
					}
				}
				else if ("TargetPool".equalsIgnoreCase( argName ) )
				{
					this.targetPool = (CIMObjectPath) arg.getValue();
				}
				else if ("SyncType".equalsIgnoreCase( argName ) )
				{
					UnsignedInteger16 syncTypeVal = (UnsignedInteger16) arg.getValue();
					// Null is rejected before intValue is reached, and any value other than 7 or 8
					// fails. For example, 8 is stored as syncType 8, and validateParams then
					// demands a TargetPool.
					if(null == syncTypeVal || (	 syncTypeVal.compareTo( ProviderConstants.UINT16_SEVEN ) != 0  &&  syncTypeVal.compareTo( ProviderConstants.UINT16_EIGHT ) != 0)  )
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5) because the method argument \""
									+ "SyncType" + "\" had a value of "
									+ syncTypeVal + " but only a value of "
									+ ProviderConstants.UINT16_SEVEN + " or " + ProviderConstants.UINT16_EIGHT + " is supported" );
					}
					this.syncType = syncTypeVal.intValue();
				}
				else if ("Mode".equalsIgnoreCase( argName ) )
				{
					UnsignedInteger16 mode = (UnsignedInteger16) arg.getValue();
					// Only checked, not stored: a null value or ProviderConstants.UINT16_TWO
					// passes, and anything else throws.
					if( null != mode && mode.compareTo( ProviderConstants.UINT16_TWO ) != 0 )
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5) because the method argument \""
									+ "Mode" + "\"" +
									"had a value of " + mode + " but " +
									"only a value of " + ProviderConstants.UINT16_TWO + " or null is supported" );
					}
				}
				else if ("WaitForCopyState".equalsIgnoreCase( argName ) )
				{
					UnsignedInteger16 waitForCopyState =  (UnsignedInteger16) arg.getValue();
					// Only checked when the argument is present: its value must be non-null and
					// equal to ProviderConstants.UINT16_FOUR.
					if( null == waitForCopyState || waitForCopyState.compareTo( ProviderConstants.UINT16_FOUR ) != 0 )
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5) because the method " + "argument \""
									+ "WaitForCopyState" + "\"" +
									"had a value of " + waitForCopyState + " but only a value" + " of "
									+ ProviderConstants.UINT16_FOUR + " is supported" );
					}
				}
				else if( "SourceElement".equalsIgnoreCase( argName ) )
				{
					this.sourceElement = (CIMObjectPath) arg.getValue();
					if( null == this.sourceElement )
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
										+ " because the method argument \"" + "SourceElement"
										+ " was null but a non-null value is required" );
					}
					// The class name is compared after lowercasing both sides, so any letter case
					// of the StorageVolume class name is accepted.
					if( ! this.sourceElement.getObjectName().toLowerCase().equals( "HITACHI_StorageVolume".toLowerCase() ) )
					{
						throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
										+ " because the method argument \"" + "SourceElement"
										+ " was not an object path for the class: "
										+ "HITACHI_StorageVolume");
					}
				}
				else if( "TargetSettingGoal".equalsIgnoreCase( argName ) )
				{
					this.targetSettingGoal = (CIMObjectPath) arg.getValue();
					// A null TargetSettingGoal is allowed and stored; a non-null one must name the
					// snapshot pool setting class, compared case-insensitively.
					if( null != this.targetSettingGoal)
					{
						String opName = this.targetSettingGoal.getObjectName();
						if( ! "HITACHI_SnapshotPoolSetting".equalsIgnoreCase( opName ) )
						{
							throw new WBEMException(4, String.format("%s returned error \"Invalid_Parameter\""
									+ " (%s) because the method argument \"%s\" is a %s but must a %s", "CreateElementReplica",
									Integer.valueOf(5),argName,	this.targetSettingGoal.getObjectName(), "HITACHI_SnapshotPoolSetting" ) 	);
						}
					}
				}
				else
				{
					// Unknown names are logged at FINE and skipped rather than rejected, unlike
					// ModifyReplicaSynchronization, which fails with 5 on an unknown name.
					mLogger.log( Level.FINE, "{0} \"Invalid_Parameter\" ({1}), ignoring.", new Object[]{"CreateElementReplica" , argName});
				}
			}
		}

		@Override
		public String toString()
		{
			// Lists the raw arguments and the device but not the resolved dnSourceElement or thin
			// pool.
			StringBuilder builder = new StringBuilder();
			builder.append("CreateElementReplicaParams [sourceElement=");
			builder.append(this.sourceElement);
			builder.append(", targetPool=");
			builder.append(this.targetPool);
			builder.append(", syncType=");
			builder.append(this.syncType);
			builder.append(", elementName=");
			builder.append(this.elementName);
			builder.append(", mode=");
			builder.append(this.mode);
			builder.append(", waitForCopyState=");
			builder.append(this.waitForCopyState);
			builder.append(", sourceAccessPoint=");
			builder.append(this.sourceAccessPoint);
			builder.append(", targetElement=");
			builder.append(this.targetElement);
			builder.append(", replicationSettingData=");
			builder.append(this.replicationSettingData);
			builder.append(", targetSettingGoal=");
			builder.append(this.targetSettingGoal);
			builder.append(", device=");
			builder.append(this.device);
			builder.append("]");
			return builder.toString();
		}

		/**
		 * Runs after parsing and adds the cross-argument checks. It resolves the source volume and
		 * checks it with validateSourceElement, then enforces TargetPool for SyncType 8. Finally
		 * it checks the pool's class and resolves the pool. Each failure throws an id-4
		 * WBEMException.
		 */
		private void validateParams() throws WBEMException
		{

			// Catches a call that carried no SourceElement argument at all; processParameters only
			// rejects a SourceElement that is present but null.
			if( null == this.sourceElement  )
			{
				throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
						+ " because the method argument \"" + "SourceElement"
						+ " was null but a non-null value is required" );
			}

			// A path without a DeviceID key leaves dnSourceElement null, which is then reported as
			// a volume that could not be found.
			final String deviceIDKeyVal = ( null != this.sourceElement.getKey( "DeviceID" ) ?
					(String) this.sourceElement.getKey( "DeviceID" ).getValue() : null );
			if (null != deviceIDKeyVal) {
				this.dnSourceElement = DeviceNumber.find( deviceIDKeyVal, device.getRMIObject() );
			}
			if( null == this.dnSourceElement )
			{
				throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
						+ " because the StorageVolume referenced by the method argument \""
									+ "SourceElement" + "\" could not be found: "
									+ this.sourceElement  );
			}
			
			// LU paths are only required when no TargetPool was given. validateSourceElement has
			// already logged the reason, so this exception carries no message of its own.
			if( 0 != validateSourceElement( dnSourceElement, ( null == targetPool ) ,
					"CreateElementReplica" ) )
			{
				throw new WBEMException(4 );
			}
			
			
			// SyncType 8, which the message labels Clone, cannot proceed without a target pool.
			// SyncType 7 or an absent SyncType may leave it null.
			if (8 == this.syncType  && null == getTargetPool() )
			{
				throw new WBEMException(4 , "CreateElementReplica"
						+ " returned error \"Invalid_Parameter\""
						+ " (5) because the method argument \""
						+ "TargetPool" + " was null but a non-null value is "
						+ "required when using " + "SyncType" + " "
						+ "8" + " ("
						+ "Clone" + ")");
			}

			if( null != getTargetPool() )
			{
				// The pool path must name the thin provisioning pool class, compared
				// case-insensitively, before it is looked up.
				if(! getTargetPool().getObjectName().equalsIgnoreCase( "HITACHI_ThinProvisioningPool" ) )
				{
					throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
							+ " because the method argument \"" + "TargetPool"
							+ " was not a " +  "HITACHI_ThinProvisioningPool" );
				}
			
				//	make sure the pool exists
				this.targetThinPoolPool = ProviderLibs.getThinPool( getTargetPool() );
				// A well-formed path that ProviderLibs cannot resolve to a ThinPool is reported as
				// not found.
				if( null == targetThinPoolPool )
				{
					throw new WBEMException(4, "CreateElementReplica returned error \"Invalid_Parameter\" (5)"
							+ " because the" + " method argument \""
							+ "TargetPool" + "could not be found!" + System.lineSeparator() + getTargetPool() );

				}
			}
			return;
		}
	}

	/**
	 * Returns 0 when the volume passes, or 5 after logging at SEVERE the first rule it breaks. The
	 * checks run in order: LU paths (only if check4Paths), not a pool volume, not a mainframe
	 * volume, and a Usage of 2 or 32768. A null methodName makes the log use CreateElementReplica.
	 */
	protected static int validateSourceElement( DeviceNumber dnSourceElement, boolean check4Paths, String methodName ) throws WBEMException
	{
		int retVal=0;
		String methName =  ( null == methodName ? "CreateElementReplica" : methodName ) ;


		//	the source must be a plain, mapped volume
			if( check4Paths && ! dnSourceElement.hasPaths() )
			{
				retVal = 5;
				mLogger.severe( methName + " returned error \"Invalid_Parameter\""
						+ " (" + retVal + ") because the "
						+ "StorageVolume referenced by the method argument \""
						+ "SourceElement" + "\" "
						+ "did not have any LU Paths: " + dnSourceElement.getDNAsString() );
			}
			else if( dnSourceElement.isVolumeIsPool() )
			{
				retVal = 5;
				mLogger.severe( methName + " returned error \"Invalid_Parameter\""
						+ " (" + retVal + ") because the "
									+ "StorageVolume referenced by the method argument \""
									+ "SourceElement" + "\" "
									+ "is a pool volume: " + dnSourceElement.getDNAsString() );
			}
			else if( dnSourceElement.isMFVolume() )
			{
				retVal = 5;
				mLogger.severe( methName + " returned error \"Invalid_Parameter\""
						+ " (" + retVal + ") because the "
						+ "StorageVolume referenced by the method argument "
						+ "\"" + "SourceElement" + "\" "
						+ "is a MainFrame volume: " + dnSourceElement.getDNAsString() );
			}
			else if (dnSourceElement.getUsageValue().intValue() != 32768
					&& dnSourceElement.getUsageValue().intValue() != 2)
			{
				retVal = 5;
				mLogger.severe( methName + " returned error \"Invalid_Parameter\""
						+ " (" + retVal + ") because the "
						+ "StorageVolume referenced by the method argument "
						+ "\"" + "SourceElement" + "\" "
						+ "must have a Usage value of " + 2 + " (Unrestricted)" +
						" or " + 32768
						+ " (Thin Provisioning volume) but it has a value of: " + dnSourceElement.getUsageValue());
			}

			return retVal;
	}
	/**
	 * Get the instances
	 */
	@Override
	public void enumerate( final CustomCloseableIterator<?> iter, final CIMObjectPath op,
			final String[] propertyList, final String filterQueryLanguage, final String filterQuery, final boolean continueOnError,
			final boolean isObjectPath, final Hashtable<String, Object> expectedValues, final ReferenceInfo refInfo )
			throws WBEMException
	{
		// Adds one ReplicationService per managed device that matches the SystemName in
		// expectedValues. A non-null refInfo takes precedence, then isObjectPath chooses paths
		// over full instances. done is signalled only after every device is added.
		try
		{

			// expectedValues is passed with the SystemName key so that ProviderLibs can narrow the
			// devices to the requested system.
			List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices( op, "SystemName", expectedValues );

			for( RMIObjectMapping device : devices )
			{
				if( null != refInfo )
				{
					refInfo.addReference( iter, generateObjectPath( op, device.getRMIObject() ) );
				}
				else if( isObjectPath )
				{
					iter.add( generateObjectPath( op, device.getRMIObject() ) );
				}
				else
				{
					iter.add( generateInstance( op, propertyList, device.getRMIObject() ) );
				}
			}
			if( null != iter )
			{
				iter.done();
			}
		}
		catch( WBEMException we )
		{
			// The iterator is given the exception and closed before rethrowing, so a consumer
			// reading it sees the failure instead of waiting for done.
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
		catch( Throwable th )
		{
			// Any other Throwable is wrapped as a WBEMException with id 1, keeping the cause, and
			// handled the same way.
			WBEMException we = new WBEMException( 1, th.toString(), null, th );
			if( null != iter )
			{
				iter.setException( we );
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * Resolves the device outside the try, so a lookup failure propagates to invokeMethod instead
	 * of becoming code 4. Invalid arguments give 5, a submitted job gives 4096, a null job gives
	 * 4, and any Throwable inside the try gives 4.
	 */
	private Object extrinsic_CreateElementReplica( final CIMObjectPath pOp, final CIMArgument<?>[] pInArgs, final CIMArgument<?>[] pOutArgs )
			throws WBEMException
	{
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( pOp, "SystemName" );

		int retVal = 0;
		try
		{
			CreateElementReplicaParams params= null;
			try
			{
				params = new CreateElementReplicaParams( device, pInArgs );
			}
			catch( WBEMException we )
			{
				params = null;
				// Only id-4 exceptions come from argument checks and become return code 5 with
				// their message logged. Any other id is rethrown to the outer catch, which returns
				// 4.
				if( we.getID() == 4 )
				{
					retVal = 5;
					final String msg = we.getMessage();
					if( null != msg )
					{
						mLogger.severe( msg );
					}
				}
				else
				{
					throw we;
				}
			}

			if( 0 == retVal && null != params )
			{
				//Submit the job
				CreateElementReplica createElementReplica = new CreateElementReplica(
						mHandle.getProperty( "javax.wbem.provider.Principal" ), pOp.getHost(), pOp, params, mHandle );

				CIM_ConcreteJob conJob = createElementReplica.submitJob();
				

				if( conJob != null )
				{
					mLogger.log( Level.INFO, "Job created: {0}, Params: {1}", new Object[]{conJob.getInstanceID(), createElementReplica} );
					final CIMObjectPath tJob = conJob.getCIMObjectPath( pOp );
					// The caller must supply an out-argument array with at least one slot; the job
					// path always goes into index 0 under the name Job.
					pOutArgs[0] = new CIMArgument<CIMObjectPath>( "Job",
							new CIMDataType( "CIM_ConcreteJob" ), tJob );
					// 4096 is returned only when a job object was created; completion is then
					// tracked through that job.
					retVal = 4096;
				}
				else
				{
					retVal = 4;
				}
			}

			return new UnsignedInteger32( retVal );
		}
		catch( Throwable th )
		{
			retVal = 4;
			mLogger.log( Level.SEVERE, "CreateElementReplica- Returning \"Failed\" ("
					+ 4 + ") because an exception was caught", th );
		}
		return new UnsignedInteger32( retVal );
	}

	/**
	 * Checks the arguments in a loop that stops at the first invalid one. It then loads the named
	 * snapshot synchronization instance and resolves its SystemElement and SyncedElement volumes
	 * on this device. It submits a job only when both volumes are found and usable. Argument
	 * errors give 5, volume problems give 4, and a created job gives 4096.
	 */
	private Object extrinsic_ModifyReplicaSynchronization( final CIMObjectPath pOp, final CIMArgument<?>[] pInArgs, final CIMArgument<?>[] pOutArgs )
			throws WBEMException
	{

		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( pOp, "SystemName" );
		String argName;
		UnsignedInteger16 operation;
		// The only Operation value this service accepts.
		final UnsignedInteger16 mOperation = new UnsignedInteger16( 19 );
		CIMObjectPath opSynchronization = null;
		int retVal = 0;

		try
		{

			//Process the input parameters
			for( CIMArgument<?> arg : pInArgs )
			{
				if( null == arg )
				{
					continue;
				}
				argName = arg.getName();
				// These arguments are accepted without any check and have no effect on the job.
				if( "WaitForCopyState".equalsIgnoreCase( argName )
						|| "SyncPair".equalsIgnoreCase( argName )
						|| "Force".equalsIgnoreCase( argName )
						|| "Job".equalsIgnoreCase( argName )
						|| "ReplicationSettingData".equalsIgnoreCase( argName ) )
				{
					//Do nothing
				}
				else if( "SettingsState".equalsIgnoreCase( argName ) )
				{
					if( null != arg.getValue() )
					{
						retVal = 5;
						mLogger.warning( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
								+ " (" + retVal + ") because the method argument \""
									+ argName + "\"" +
									"had a non-null value but only " +
									"null is supported" );
						// Breaking at the first error leaves retVal at 5, so every later step,
						// which runs only while retVal is 0, is skipped.
						break;
					}
				}
				else if( "Operation".equalsIgnoreCase( argName ) )
				{
					operation = (UnsignedInteger16) arg.getValue();
					if( null == operation || operation.intValue() != mOperation.intValue() )
					{
						retVal = 5;
						mLogger.warning( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
								+ " (" + retVal + ") because the method argument "
									+ "\"" + "Operation" + "\" " +
									"had a value of " + operation + " but " +
									"only a value of " + mOperation + " is supported" );
						break;
					}
				}
				else if( "Synchronization".equalsIgnoreCase( argName ) )
				{
					opSynchronization = (CIMObjectPath) arg.getValue();
					if( null == opSynchronization )
					{
						retVal = 5;
						mLogger.warning( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
									+ " (" + retVal + ") because the "
									+ "method argument \"" + "Synchronization"
									+ " was null but a non-null value is required" );
						break;
					}
					// The class name is compared after lowercasing, so only snapshot
					// synchronization paths pass, in any letter case.
					if( ! opSynchronization.getObjectName().toLowerCase().equals( "HITACHI_SnapshotSynchronized".toLowerCase() ) )
					{
						retVal = 5;
						mLogger.severe( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
									+ " (" + retVal + ") because the "
									+ "method argument \"" + "Synchronization"
									+ " was not an object path for the class: "
									+ "HITACHI_SnapshotSynchronized" );
						break;
					}
				}
				else
				{
					//command failed...
					retVal = 5;
					mLogger.warning( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
							+ " (" + retVal + ") because the method argument \""
							+ argName + "\" is not a valid argument name" );
					break;
				}
			} //for arg:args

			//Verify synchronization
			CIMInstance instSnapshotSynchronized = null;
			if ( retVal == 0 )
			{
				// Reached when no Synchronization argument was sent, since the loop only checks it
				// when it is present.
				if( null == opSynchronization )
				{
					retVal = 5;
					mLogger.warning( "ModifyReplicaSynchronization returned error \"Invalid_Parameter\""
								+ " (" + retVal + ") because the "
								+ "method argument \"" + "Synchronization"
								+ " was null but a non-null value is required" );
				}
				else
				{
					// The association instrumentation is looked up by its fully qualified class
					// name and used to confirm that the synchronization exists.
					SnapshotSynchronizedInstrumentation snapshotSyncInst =
							(SnapshotSynchronizedInstrumentation) BaseAssocInstrumentation
								.getInstrumentationInstance( "com.elbelio.smi.instrumentation.SnapshotSynchronizedInstrumentation" );
					try
					{
						// A WBEMException here is ignored so that a missing instance leaves the
						// result null and is reported below as Invalid_Parameter (5) rather than
						// propagating.
						instSnapshotSynchronized = snapshotSyncInst.getInstance( opSynchronization, null );
					}
					catch( WBEMException we )
					{
						//Intentionally do nothing
					}
					if( null == instSnapshotSynchronized)
					{
						retVal = 5;
						mLogger.warning( "ModifyReplicaSynchronization"
								+ " returned error \"Invalid_Parameter\""
									+ " (" + retVal + ") because the "
									+ "method argument \"" + "Synchronization"
									+ " was null but a non-null value is required" );
					}
				}
			}

			//Prepare the synchronized device list
			if( retVal == 0 )
			{
				DeviceNumber[] snapshotSynchronizedDNs = null;
				// Both keys of the synchronization path are read as object paths. A missing key
				// yields null, which leads to Failed (4) without a log entry.
				final CIMObjectPath opSystemElement = ( null != opSynchronization
						.getKey( "SystemElement" )
						? (CIMObjectPath) opSynchronization.getKey( "SystemElement" ).getValue() : null );
				final CIMObjectPath opSyncedElement = ( null != opSynchronization
						.getKey( "SyncedElement" )
						? (CIMObjectPath) opSynchronization.getKey( "SyncedElement" ).getValue() : null );

				if( null != opSyncedElement && null != opSystemElement )
				{
					final String systemElementDeviceID = ( null != opSystemElement
							.getKey( "DeviceID" ) ? (String) opSystemElement
									.getKey( "DeviceID" ).getValue() : null );
					final String syncedElementDeviceID = ( null != opSyncedElement.getKey( "DeviceID" )
							? (String) opSyncedElement.getKey( "DeviceID" ).getValue()
							: null );

					if( null != systemElementDeviceID && null != syncedElementDeviceID )
					{
						final DeviceNumber systemElementDeviceNumber = DeviceNumber.find( systemElementDeviceID, device.getRMIObject() );

						if( null != systemElementDeviceNumber )
						{

							// A volume that ResourceRestriction marks unusable fails with 4, not
							// 5, because the arguments themselves were well-formed.
							if( ! ResourceRestriction.isVolumeUsageUsable( systemElementDeviceNumber ) )
							{
								retVal = 4;
								mLogger.severe( "ModifyReplicaSynchronization returned error \"FAILED\""
										+ " (" + retVal + ") because the "
										+ "SystemElement" + " "
										+ systemElementDeviceID + " belongs to a restricted pool" );
							}
							else
							{
								final DeviceNumber syncedElementDeviceNumber = DeviceNumber.find( syncedElementDeviceID,
										device.getRMIObject() );
								if( null != syncedElementDeviceNumber )
								{

									if( ! ResourceRestriction.isVolumeUsageUsable( syncedElementDeviceNumber ) )
									{
										retVal = 4;
										mLogger.severe( "ModifyReplicaSynchronization returned error \"FAILED\""
												+ " (" + retVal + ") because the "
												+ "SyncedElement" + " "
												+ syncedElementDeviceID + " belongs to a restricted pool" );
									}
									else
									{
										// The job relies on this order: index 0 is the
										// SystemElement volume and index 1 is the SyncedElement
										// volume.
										snapshotSynchronizedDNs = new DeviceNumber[2];
										snapshotSynchronizedDNs[0] = systemElementDeviceNumber;
										snapshotSynchronizedDNs[1] = syncedElementDeviceNumber;
									}

								}
								else
								{
									retVal = 4;
									mLogger.warning( "ModifyReplicaSynchronization returned error \"FAILED\""
											+ " (" + retVal + ") because the service could not find "
											+ "the DeviceNumber object for the SyncedElement" );
								}
							}
						}
						else
						{
							retVal = 4;
							mLogger.warning( "ModifyReplicaSynchronization returned error \"FAILED\""
									+ " (" + retVal + ") because the service could not find "
									+ "the DeviceNumber object for the SystemElement" );
						}
					}
					else
					{
						// A missing DeviceID key on either element path gives Failed (4) without a
						// log entry.
						retVal = 4;
					}
				}
				else
				{
					retVal = 4;
				}

				// The array is built only when both volumes were found and usable, so any earlier
				// 4 skips job submission.
				if( null != snapshotSynchronizedDNs )
				{
					final ModifyReplicaSynchronization modifyReplicaSynchronization = new ModifyReplicaSynchronization(
							mHandle.getProperty( "javax.wbem.provider.Principal" ), pOp.getHost(), pOp, snapshotSynchronizedDNs,
							instSnapshotSynchronized );
					CIM_ConcreteJob conJob = modifyReplicaSynchronization.submitJob();

					if( conJob != null )
					{
						mLogger.log( Level.INFO, "Job created: {0}, params : {1}",
								new Object[]{conJob.getInstanceID(), modifyReplicaSynchronization.toString()} );
						final CIMObjectPath tJob = conJob.getCIMObjectPath( pOp );
						// As in CreateElementReplica, the caller's out-argument array must have a
						// slot at index 0 for the job path.
						pOutArgs[0] = new CIMArgument<CIMObjectPath>( "Job",
								new CIMDataType( "CIM_ConcreteJob" ), tJob );
						retVal = 4096;
					}
					else
					{
						retVal = 4;
					}
				}
			} //end retval

			return new UnsignedInteger32( retVal );
		}
		catch( Throwable th )
		{
			retVal = 4;
			mLogger.log( Level.SEVERE, "ModifyReplicaSynchronization"
					+ "- Returning \"Failed\" (" + 4 + ") because an exception was caught", th );
		}
		return new UnsignedInteger32( retVal );

	}
	/**
	 * Creates the ReplicationService instance for a device
	 *
	 * @param op
	 *            - The Objectpath for the instance
	 * @param propList
	 *            - The properties to get
	 * @param o
	 *            - Arguments to build the instance, composed of <br>
	 *            RMIObjectCache - device to build this instance for
	 * @return - The ReplicationService instance
	 * @throws Exception
	 */
	@Override
	public CIMInstance generateInstance( final CIMObjectPath op, final String[] propList, final Object... o ) throws Exception
	{
		// The first four properties reuse the keys from generateObjectPath in its order:
		// CreationClassName, SystemCreationClassName, Name and SystemName. Every other property is
		// constant, so all devices differ only in SystemName.
		final CIMObjectPath retOP = generateObjectPath( op, o );

		final CIMProperty<?>[] keys = retOP.getKeys();

		// Cutting off the text up to and including the underscore gives ReplicationService, which
		// is used for Caption, Description and ElementName.
		final String repSrvcName = "HITACHI_ReplicationService".substring( "HITACHI_".length() );

		final CIMProperty<?>[] retProps = new CIMProperty<?>[]{
				keys[0],
				keys[1],
				keys[2],
				keys[3],
				new CIMProperty( "StartMode", CIMDataType.STRING_T, "Automatic", false ),
				new CIMProperty( "Started", CIMDataType.BOOLEAN_T, Boolean.valueOf( true ), false ),
				new CIMProperty( "EnabledState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false ),
				new CIMProperty( "RequestedState", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWELVE, false ),
				new CIMProperty( "EnabledDefault", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false ),
				new CIMProperty( "OperationalStatus", CIMDataType.UINT16_ARRAY_T,
						new UnsignedInteger16[]{ ProviderConstants.UINT16_TWO }, false ),
				new CIMProperty( "StatusDescriptions", CIMDataType.STRING_ARRAY_T,
						new String[]{ ProviderConstants.getOpStatusDescription( ProviderConstants.OP_STATUS_INDEX.OK ) }, false ),
				new CIMProperty( "HealthState", CIMDataType.UINT16_T, ProviderConstants.UINT16_FIVE, false ),
				new CIMProperty( "Caption", CIMDataType.STRING_T, repSrvcName, false ),
				new CIMProperty( "Description", CIMDataType.STRING_T, repSrvcName, false ),
				new CIMProperty( "ElementName", CIMDataType.STRING_T, repSrvcName, false )
		};

		// The full instance is built first and then trimmed to the requested properties.
		return new CIMInstance( retOP, retProps ).filterProperties( propList );
	}

	/**
	 * Creates the ObjectPath of the ReplicationService for a device
	 *
	 * @param op
	 *            - The ObjectPath to use
	 * @param o
	 *            - any initializing parameters
	 * @return - The objectpath for the ReplicationService
	 * @throws Exception
	 */
	@Override
	public CIMObjectPath generateObjectPath( final CIMObjectPath op, final Object... o ) throws Exception
	{

		// Requires the varargs to match a single RMIObjectCache before o[0] is cast.
		ProviderLibs.validateVARArgs( new Class<?>[]{RMIObjectCache.class}, o, "HITACHI_ReplicationService" );

		final RMIObjectCache rmiObj = (RMIObjectCache) o[0];

		// generateInstance reads these keys by index, so reordering or inserting a key here would
		// change which properties it copies.
		final CIMProperty[] keys = new CIMProperty[]{
				new CIMProperty( "CreationClassName", CIMDataType.STRING_T, "HITACHI_ReplicationService", true ),
				new CIMProperty( "SystemCreationClassName", CIMDataType.STRING_T, "HITACHI_StorageSystem", true ),
				new CIMProperty(
						"Name",
						CIMDataType.STRING_T,
						"HITACHI_ReplicationService".substring( "HITACHI_".length() ),
						true ),
				new CIMProperty( "SystemName", CIMDataType.STRING_T, rmiObj.getSMISMappingContainer().getStorageSystemName(), true )
		};

		// Scheme, host, port, namespace and schema come from the incoming path, while the class
		// name and keys are fixed for this service.
		return new CIMObjectPath( op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(), "HITACHI_ReplicationService",
				keys, op.getXmlSchemaName() );
	}

	@Override
	public CIMInstance getInstance( final CIMObjectPath op, final String[] propertyList ) throws WBEMException
	{
		// The device is resolved from SystemName before validation, so a lookup failure propagates
		// as is.
		final RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath( op, "SystemName" );

		try
		{
			//Validate CreationClassName and SystemName
			final CIMProperty<?> cpCCN = op.getKey( "CreationClassName" );
			final String ccName = ( null != cpCCN ? (String) cpCCN.getValue() : null );
			// CreationClassName must match exactly, including case; otherwise id 6, which is
			// CIM_ERR_NOT_FOUND, is thrown with the path.
			if( null == ccName || ! ccName.equals( "HITACHI_ReplicationService" ) )
			{
				throw new WBEMException( 6, op.toString() );
			}

			final String sysName = device.getStorageSystemName();
			final String sysNameVal = ( null != op.getKey( "SystemName" )
					? (String) op.getKey( "SystemName" ).getValue()
					: null );

			// The requested SystemName must equal the resolved device's storage system name
			// exactly, or the instance is reported as not found.
			if( null == sysNameVal || ! sysNameVal.equals( sysName ) )
			{
				throw new WBEMException( 6, op.toString() );
			}

			return generateInstance( op, propertyList, device.getRMIObject() );
		}
		catch( WBEMException we )
		{
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException( 1, th.toString(), null, th );
		}
	}

	public Object invokeMethod( final CIMObjectPath pOp, final String pMethodName, final CIMArgument<?>[] pInArgs,
			final CIMArgument<?>[] pOutArgs )
			throws WBEMException
	{
		try
		{
			Object ret = null;

			// Method names are matched case-insensitively. Both handlers always return a
			// UnsignedInteger32 or throw, so the check below fails only when the name matches
			// neither handler.
			if( pMethodName.equalsIgnoreCase( "CreateElementReplica" ) )
			{
				ret = extrinsic_CreateElementReplica( pOp, pInArgs, pOutArgs );
			}
			else if( pMethodName.equalsIgnoreCase( "ModifyReplicaSynchronization" ) )
			{
				ret = extrinsic_ModifyReplicaSynchronization( pOp, pInArgs, pOutArgs );
			}

			if( null != ret )
			{
				return ret;
			}
		}
		catch( WBEMException we )
		{
			throw we;
		}
		catch( Throwable th )
		{
			throw new WBEMException( 1, th.toString(), null, th );
		}

		// Unknown method names end here with id 17, which is CIM_ERR_METHOD_NOT_FOUND.
		throw new WBEMException( 17, pOp.getObjectName() + " does not support the method: " + pMethodName );
	}

}
