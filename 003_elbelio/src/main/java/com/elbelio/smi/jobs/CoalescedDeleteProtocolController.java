/*
 * Batches many protocol-controller deletions into a few backend operations. processChildJobs
 * checks each child job, finds its port, queues LU path deletions in luPaths (plus optional volume
 * deletions in the two worker fields), queues host group deletions in hostGroups, and adds iSCSI
 * target deletions to one key/value request kept in iSCSITargets. executeJob then sends these in a
 * fixed order: LU paths, host groups, iSCSI targets, normal volumes, thin volumes. Any throwable
 * along the way is logged, every child gets return value 2, and the server job is still marked
 * done.
 */
package com.elbelio.smi.jobs;

import com.elbelio.lanvivan.data.SanData;
import com.elbelio.lanvivan.data.SanDataException;
import com.elbelio.lanvivan.data.SanList;
import com.elbelio.lanvivan.data.SanObject;
import com.elbelio.lanvivan.rmi.SanRemote;
import com.elbelio.lanvivan.rmi.SanRequest;
import com.elbelio.lanvivan.rmi.SanResponse;
import com.elbelio.lanvivan.rmi.SanRmiException;
import com.elbelio.smi.cache.RMIObjectCache;
import com.elbelio.smi.common.BaseDeviceNumber;
import com.elbelio.smi.common.ClosableAddableIteratorCB;
import com.elbelio.smi.common.DeviceNumber;
import com.elbelio.smi.common.FCPort;
import com.elbelio.smi.common.ISCSITargetPort;
import com.elbelio.smi.common.LUPathObject;
import com.elbelio.smi.common.PortandHostGroupInfo;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.jobs.workers.DeleteNormalVolumes;
import com.ws.wbem.CloseableAddableIterator;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

import lanvivan.common.Robj_interface_EXDsetAOUReleaseVvol_IN;

/**
 * This Class is used for deleting Protocol Controller Objects
 *
 */
public class CoalescedDeleteProtocolController extends Coalescable {

	/**
	 * Each queue is filled while the children are processed and is only sent after all children
	 * have been seen, so one request covers the whole batch.
	 */
	LinkedList<Object> luPaths = new LinkedList<Object>();
	LinkedList<Object> hostGroups = new LinkedList<Object>();
	/**
	 * Holds either nothing or exactly two entries, the general parameter followed by the request;
	 * getKeyValueObjects and deleteISCSITargets both depend on this order.
	 */
	LinkedList<SanData> iSCSITargets = new LinkedList<SanData>();
	/**
	 * Workers are created lazily by getDelNormalVols and getDelThinVols; null means no volume of
	 * that kind was queued, and the do methods then return without calling the backend.
	 */
	DeleteNormalVolumes delNormalVols = null;
	com.elbelio.smi.jobs.workers.DeleteThinVolume delThinVols = null;

	/**
	 * Deletes all ISCSI targets specified in the job
	 * 
	 * @throws WBEMException
	 */
	private void deleteISCSITargets() throws WBEMException {

		try
		{
			RMIObjectCache rmiObj = RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() ).getRMIObject();
			// The poll order must match the offer order in getKeyValueObjects: general parameter
			// first, then request.
			SanData generalParameter = iSCSITargets.poll();			
			SanRequest request = (SanRequest)iSCSITargets.poll();

			SanResponse response = invoke( rmiObj, generalParameter, request, rmiObj.keyValueAPI_GetSanRemote() );

			// A nonzero code fails the whole iSCSI step, and the message uses the first two
			// MessageId values.
			if( 0 != response.errorCode() ){

				SanObject errorInfo = response.getObj( "ErrorInfo" );
				int[] message = errorInfo.getIntArray( "MessageId" );

				String msg = String.format("Deleting iSCSI Target failed with code %d, message %d-%d", response.errorCode(), message[0], message[1] );
				throw new WBEMException( msg );
			} 
		}
		catch( SanDataException | RemoteException | NotBoundException e )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, e.toString(), null, e );
		}
	}

	/**
	 * Invokes the Key/Value API request for deleting normal volumes
	 * 
	 * @throws WBEMException 
	 */
	private void doDeleteNormalVolumes() throws WBEMException {

		if( null == delNormalVols ){

			return;
		}

		try
		{
			// The worker has already gathered every internal volume queued by
			// processDeleteVolumes, so one call deletes them all.
			SanResponse response = invoke( delNormalVols.getRmiObject(), delNormalVols.getGeneralParameter(), delNormalVols.getRequest(), delNormalVols.getSanRemote() );
			if( 0 != response.errorCode() ){

				SanObject errorInfo = response.getObj( "ErrorInfo" );
				int[] message = errorInfo.getIntArray( "MessageId" );

				String msg = String.format("Deleting iSCSI Target failed with code %d, message %d-%d", response.errorCode(), message[0], message[1] );
				throw new WBEMException( msg );
			} 
		
		}
		catch( SanDataException e )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, "SanDataException while invoking Key/Value API for deleting norma volumes.", null, e );
		}

	}

	/**
	 * This will submit the release request for deleting thin volumes
	 * @throws WBEMException 
	 */
	private void doDeleteThinVolumes() throws WBEMException {

		if( null == delThinVols ){

			return;
		}

		// The thin-volume release is passed as a single item through the inherited item queue and
		// submitted by apply2.
		Queue<Robj_interface_EXDsetAOUReleaseVvol_IN> rmiAction = new LinkedList<Robj_interface_EXDsetAOUReleaseVvol_IN>();
		rmiAction.add( delThinVols.getReleaseVol() );
		setItemQueue( rmiAction );
		apply2();
	}

	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems)
			throws WBEMException {

		try
		{
			// The child list must be set before createConcreteJobFromAbstractJobs and before
			// getJob is used in the log line.
			setAbstractJobImpls( actionItems );
			createConcreteJobFromAbstractJobs();
			mLogger.log( Level.INFO, "CoalescedJob {0} starting", new Object[]{getJob().getInstanceID()} );

			markServerJobStarted( 0 );
			// Process all child jobs
			processChildJobs();
			updateChildrenJobPercentComplete( 15 );

			// Volumes are deleted only after the LU path, host group and iSCSI steps, so each
			// volume has lost its path before its own deletion runs.
			if( !luPaths.isEmpty() ){

				setItemQueue( luPaths );
				apply( false );
			}
			updateChildrenJobPercentComplete( 30 );

			if( !hostGroups.isEmpty() ){

				setItemQueue( hostGroups );
				apply( false );
			}
			updateChildrenJobPercentComplete( 50 );

			if( !iSCSITargets.isEmpty() ){

				deleteISCSITargets();
			}
			updateChildrenJobPercentComplete( 70 );

			doDeleteNormalVolumes();
			updateChildrenJobPercentComplete( 85 );

			doDeleteThinVolumes();
		}
		catch(Throwable t){

			// The error does not propagate; every child is cast to DeleteProtocolController and
			// given return value 2.
			mLogger.log( Level.SEVERE, "Exception processing DeleteProtocolController", t );
			for(Object abstractjobimpl: getAbstractJobImpls() ){
				((DeleteProtocolController)abstractjobimpl).setRetVal( ProviderConstants.UINT32_TWO );
			}
		}

		// Runs after both success and failure.
		markServerJobDone();
	}

	/**
	 * Created once per coalesced job: the client IP of the first child that needs a normal-volume
	 * deletion is used, and later calls ignore their own clientIP.
	 */
	private DeleteNormalVolumes getDelNormalVols(RMIObjectCache rmiObj, String clientIP) throws WBEMException {		

		if( null == delNormalVols ){

			delNormalVols = new DeleteNormalVolumes( rmiObj, clientIP );
		}

		return delNormalVols;
	}

	private com.elbelio.smi.jobs.workers.DeleteThinVolume getDelThinVols(RMIObjectCache rmiObj) throws WBEMException{

		if( null == delThinVols ){

			delThinVols = new com.elbelio.smi.jobs.workers.DeleteThinVolume( rmiObj );
		}

		return delThinVols;
	}

	/**
	 * Adds the iSCSI target to the shared delete request, creating the request on first use.
	 * 
	 * @param rmiObj an RMIObjectCache for the storage device
	 * @param dpc the current DeleteProtocolController action item
	 * @param target the iSCSI target being deleted
	 * @throws WBEMException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getKeyValueObjects(RMIObjectCache rmiObj, DeleteProtocolController dpc, ISCSITargetPort.ISCSITarget target) throws WBEMException {

		try
		{
			// On the first target, a general parameter with account info and a
			// LUNMdeleteiScsiTarget request are created; on later targets both are taken from the
			// queue. Either way they are offered back, so the queue again holds [parameter,
			// request].
			SanRemote sanRemote = rmiObj.keyValueAPI_GetSanRemote();
			SanData generalParam = null;
			SanRequest sanrequest = null;

			if( iSCSITargets.isEmpty() ){

				// First time through, create the general parameter & base request
				generalParam = rmiObj.keyValueAPI_GetStorageInfoParam( sanRemote, dpc.getClientIP() );
				rmiObj.addAccountInfo( generalParam );

				sanrequest = (SanRequest) sanRemote.newRequest( generalParam, "LUNMdeleteiScsiTarget");			
			}
			else
			{
				generalParam = iSCSITargets.poll();
				sanrequest = (SanRequest)iSCSITargets.poll();
			}

			iSCSITargets.offer( generalParam );
			((LinkedList) iSCSITargets).offer( sanrequest );

			// Now fill in the target information
			SanList iSCSIPorts = sanrequest.getList( "iScsiPorts" );
			if( null == iSCSIPorts ){

				iSCSIPorts = sanrequest.newList( "iScsiPorts" );
			}

			SanObject iSCSIPort = iSCSIPorts.addObj();
			iSCSIPort.putInt( "Id", target.getPortID() );

			SanList targetList = iSCSIPort.newList( "iScsiTargets" );
			SanObject targetObj = targetList.addObj();
			targetObj.putInt( "Id", target.getId() );
		}
		catch( RemoteException | SanDataException | SanRmiException | NotBoundException e )
		{
			// Only the innermost cause is kept in the WBEMException.
			Throwable t = e;
			for(;null != t.getCause(); t = t.getCause());
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects", null, t );
		} 
	}

	private void processChildJobs() throws WBEMException {

		// x counts only accepted children. For example, if the second of three children fails port
		// lookup, the third child gets result index 1.
		int x = 0;
		Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();	
		FCPort fcPort = null;
		RMIObjectCache rmiObj = null;
		RMIObjectMapping rmiObjMap = RMIObjectMapping.getRMIObjectMapping(getDeviceSerialNumber());
		rmiObj = rmiObjMap.getRMIObject();
		List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>( getAbstractJobImpls().size() );

		while( iter.hasNext() ){

			AbstractJobImpl childJob = iter.next();
			if( !( childJob instanceof DeleteProtocolController ) ){

				String msg = "Expected all elements of the list to contain instances of DeleteProtocolController, "+
						" however this instance was a "+childJob.getClass().getSimpleName();
				markAndRemoveChildJobWithError( iter, childJob, msg );
				continue;
			}

			DeleteProtocolController dpc = (DeleteProtocolController)childJob;
			PortandHostGroupInfo phg = null;
			ISCSITargetPort.ISCSITarget target = null;
			short portID;

			// A host group takes precedence over an iSCSI target; a child with neither is removed
			// with return value 2.
			phg = dpc.getHostGroup();
			if( null != phg ){	

				portID = phg.getPortID();
				target = null;
			}
			else{

				target = dpc.getiSCSITarget();
				if( null == target ){

					String msg = String.format("Unable to find HostGroup or iSCSITarget: %s", dpc );
					markAndRemoveChildJobWithError( iter, childJob, msg );
					dpc.setRetVal( ProviderConstants.UINT32_TWO );
					continue;
				}

				portID = (short)target.getPortID();
			}

			// A port that cannot be found gives return value 5 and removes the child, but the
			// batch goes on.
			fcPort = FCPort.find( portID, FCPort.PortTypeRequested.ALL, rmiObj );
			if( null == fcPort || null == rmiObj ){

				String msg = String.format("Unable to find port for HostGroup: %s", dpc.getActionItem());			
				dpc.setRetVal( ProviderConstants.UINT32_FIVE );
				markAndRemoveChildJobWithError( iter, childJob, msg );
				continue;
			}

			/**
			 * The result index is used to determine what element to set the return value into
			 * the list of JobIDs.
			 */
			childJob.setResultIndex( x );
			// Runs for both host group and iSCSI children, and sets the child's return value that
			// is checked below.
			processLUPaths( rmiObj, dpc );

			if( null == phg ){

				getKeyValueObjects( rmiObj, dpc, target );
			}
			else{

				PortandHostGroupInfo.deleteHostGroup( hostGroups, rmiObj.getSMISMappingContainer(), phg.getPortID(), phg.getHostgroupID(), mLogger);
			}

			/**
			 * If 5 is returned from a sub job, we likely had a failure in processing the LUPaths.
			 */
			if( 5L == dpc.getRetVal().longValue() ){

				throw new WBEMException( "Child job failed with code 5: "+dpc );
			}

			x++;

			// Only children that got this far add an affected element, matching the count in x.
			affectedElements.add( childJob.getJob().getCIMObjectPath( childJob.getOwningElement() ) );	
		}

		setAffectedElements( affectedElements );
	}

	private UnsignedInteger32 processDeleteVolumes(RMIObjectCache rmiObj, LUPathObject lu, DeleteProtocolController dpc)
			throws WBEMException {

		// Returns 0 when deletion was not asked for, or when no device number is found. AOU and
		// internal volumes are queued to their workers and also return 0. QSV and external volumes
		// return 4096, and unknown types return 5.
		UnsignedInteger32 retVal = ProviderConstants.UINT32_ZED; 
		if( dpc.isDeleteVols() ){

			// The unique device number comes from DKC, CU and LDEV, and is used to look up the
			// volume.
			long dnNum = BaseDeviceNumber.makeUniqueDN( lu.getDKC(), lu.getCU(), lu.getLDEV());
			DeviceNumber dn = DeviceNumber.find( Long.toString( dnNum ), rmiObj );
			if( null != dn ){

				// A volume with more than one LU path is left in place and reported as 4096.
				if( dn.getILUPathNumber() > 1 ){

					retVal = ProviderConstants.UINT32_4096;
				}
				else{

					if( dn.isAOUVol() ){

						com.elbelio.smi.jobs.workers.DeleteThinVolume delVols = getDelThinVols( rmiObj );
						delVols.addDN( dn );
					}
					else if( dn.isQSVvol() ){

						mLogger.log( Level.SEVERE, "Can not delete QSVvol: {0}", dn.getDn() );
						retVal = ProviderConstants.UINT32_4096;
					}
					else if( dn.isExternal()) {

						mLogger.log( Level.SEVERE, "Can not delete external volumes: {0}", dn.getDn() );
						retVal = ProviderConstants.UINT32_4096;
					}
					// Do the rest after they are done with the LU Paths
					else if( dn.isInternalVolume() ){

						DeleteNormalVolumes delVols = getDelNormalVols( rmiObj, dpc.getClientIP() );
						delVols.addDN( dn );
					}
					else
					{
						mLogger.log( Level.SEVERE, "Unsupported volume type: {0}, DN: {1}",
								new Object[]{dn.getVolType(), dn} );
						retVal = ProviderConstants.UINT32_FIVE;
					}
				}
			}
		}

		return retVal;
	}

	private void processLUPaths(RMIObjectCache rmiObj, DeleteProtocolController dpc) throws WBEMException {

		UnsignedInteger32 retVal = ProviderConstants.UINT32_ZED;
		PortandHostGroupInfo phg = dpc.getHostGroup();
		short portID;
		short hostID;
		// processChildJobs only calls this when one of the host group or iSCSI target is non-null,
		// so the else branch has a target.
		if( null != phg ){	

			portID = phg.getPortID();
			hostID = phg.getHostgroupID();
		}
		else{

			ISCSITargetPort.ISCSITarget target = dpc.getiSCSITarget();
			portID = (short)target.getPortID();
			hostID = (short)target.getId();
		}

		ClosableAddableIteratorCB<LUPathObject> callback = new ClosableAddableIteratorCB<LUPathObject>();
		LUPathObject.getLUPaths(rmiObj, callback, portID, hostID, -1L );

		CloseableAddableIterator<LUPathObject> iter = callback.getWrappedCloseableAddableIter();


		// Stops at the first 5. A nonzero value is kept unless a later LU gives another nonzero
		// value, so a later 0 never hides an earlier failure.
		while( iter.hasNext() && 5L != retVal.longValue() ){

			LUPathObject lu = (LUPathObject) iter.next();

			try
			{
				// A failed path deletion sets 5 and skips the volume step, and the loop condition
				// then stops. For example, results 4096, 0, 0 end as 4096, while 4096 followed by
				// a failed path end as 5.
				if( 0 != PortandHostGroupInfo.deleteLUPath(luPaths, rmiObj, portID, hostID, lu.getSLun() ) ){

					retVal = ProviderConstants.UINT32_FIVE;
					continue;
				}

				UnsignedInteger32 volRetVal = processDeleteVolumes( rmiObj, lu, dpc );
				if( 0L != volRetVal.longValue() ){

					retVal = volRetVal;
				}
			}
			catch(WBEMException we)
			{
				// Any exception for one LU also sets 5, which ends the loop.
				mLogger.log( Level.SEVERE, "Error processing delete LU request", we );
				retVal = ProviderConstants.UINT32_FIVE;
			}
			catch(Throwable e)
			{
				mLogger.log( Level.SEVERE, "Unexpected error deleting LUPaths", e );
				retVal = ProviderConstants.UINT32_FIVE;
			}
		}

		// processChildJobs reads this value right after the call, and a 5 aborts the batch.
		dpc.setRetVal(retVal);
	}
}
