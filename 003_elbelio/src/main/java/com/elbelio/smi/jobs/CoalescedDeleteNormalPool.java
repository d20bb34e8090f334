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
import com.elbelio.smi.common.RMIObjectMapping;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class is used to coalesce all operations that delete normal pools.  
 * It takes a list of discrete jobs that each delete a normal pool and sends
 * them to the storage system as a single request.
 * 
 * If a job does not successfully delete a pool, the child job will be marked with the
 * particular error message from the API.
 *
 */
public class CoalescedDeleteNormalPool extends Coalescable{

	/**
	 * Checks the individual parity groups that are part of this request for errors.  If errors exist
	 * the job executing the action will be marked with an error. 
	 * 
	 * @param rmiObj an RMIObjectCache for the storage device 
	 * @param list a SanList object returned from the storage system
	 * @throws WBEMException 
	 * @throws SanDataException 
	 */
	private void checkIndividualPGs( RMIObjectCache rmiObj, SanList list )throws WBEMException, SanDataException {

		Iterator<AbstractJobImpl> childIter = getAbstractJobImpls().iterator();
		int x = 0;

		while(childIter.hasNext()){

			// Only DeleteNormalPool children remain here, because createRMIObjects passed every
			// other type to markAndRemoveChildJobWithError.
			DeleteNormalPool child = (DeleteNormalPool) childIter.next();
			// Response entries come back in the order the children were added to ParityGroups, so
			// entry x belongs to the child whose result index is x.
			SanObject result = list.getObj( x++ );
			SanObject errorInfo = result.getObj( "ErrorInfo" );
			int errorCode = errorInfo.getInt( "ErrorCode"); 
			// A per-pool failure marks only that child; the other children keep their own result.
			if( 0 != errorCode ){

				int[] msgID = errorInfo.getIntArray( "MessageId" );				
				// MessageId needs at least two entries. For example, code 5 with MessageId {12,
				// 34} gives "ErrorCode: 5, Message: 12-34".
				String msg = String.format("ErrorCode: %d, Message: %d-%d", errorCode, msgID[0], msgID[1]);
				child.setError( new Throwable( msg ) );
			}
		}
	}

	/**
	 * This will construct the API request objects to perform the request. It also creates the job CIMObjectPath for
	 * each child job.
	 * 
	 * @param rmiObj an RMIObjectCache for the storage device
	 * @param sanRemote the SANRemote object for the device.
	 * @return a queue holding the general parameter followed by the request
	 * @throws WBEMException 
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Queue<SanData> createRMIObjects(RMIObjectCache rmiObj, SanRemote sanRemote) throws WBEMException {

		Queue<SanData> ret = new LinkedList<SanData>();

		try
		{
			List<CIMObjectPath> affectedElements = new ArrayList<CIMObjectPath>();
			
			SanData generalParam = null;
			SanRequest sanrequest = null;
			SanList pgs = null;
			int x = 0;

			Iterator<AbstractJobImpl> iter = getAbstractJobImpls().iterator();
			while(iter.hasNext()){

				AbstractJobImpl childJob = iter.next();
				if( !( childJob instanceof DeleteNormalPool ) ){

					String msg = "Expected all elements of the list to contain instances of DeleteNormalPool, however this job had a "+childJob.getClass().getSimpleName();
					markAndRemoveChildJobWithError(iter, childJob, msg);
					continue;
				}

				// The general parameter and the request are built once, from the first accepted
				// child's client IP; every later child is appended to the same ParityGroups list.
				if( 0 == x ){

					try
					{
						generalParam = rmiObj.keyValueAPI_GetStorageInfoParam( sanRemote, childJob.getClientIP() );
						sanrequest = sanRemote.newRequest( generalParam, "MNTdeleteParityGroups");
						pgs = ((SanRequest)sanrequest).newList( "ParityGroups" );
						if( null == pgs ){

							throw new SanDataException( "SanRequest.newList failed" );
						}
					}
					catch(SanDataException | SanRmiException e)
					{
						Throwable t = e;
						// Walks to the innermost cause so that one is reported.
						for(;null != t.getCause(); t = t.getCause());
						throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value objects: "+t, null, t );
					}
				}

				// The result index equals this child's position in ParityGroups, which
				// checkIndividualPGs relies on.
				childJob.setResultIndex( x++ );
				try
				{
					SanObject pg = pgs.addObj();
					DeleteNormalPool child = (DeleteNormalPool) childJob;
					// Each pool is identified by the pair {FB4, PG}.
					pg.putIntArray( "Id", new int[]{child.getFB4(), child.getPG()} );
				}
				catch(SanDataException e)
				{
					Throwable t = e;
					for(;null != t.getCause(); t = t.getCause());
					throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting key/value object for LDEV", null, t );
				}	
 
				affectedElements.add( childJob.getJob().getCIMObjectPath( getOwningElement() ) );
			}
		
			setAffectedElements( affectedElements );
			// Order matters: the general parameter goes first and the request second, matching the
			// two polls in executeJob.
			ret.offer( generalParam );
			// The request shares the queue with the general parameter
			((Queue) ret).offer( sanrequest );

		}
		catch( RemoteException re )
		{
			String msg = "Remote Exception with backend: "+re;
			mLogger.log( Level.SEVERE, msg, re );
			throw new WBEMException(  WBEMException.CIM_ERR_FAILED, msg, null, re );
		}

		return ret;
	}

	@SuppressWarnings("unused")
	@Override
	protected void executeJob(List<AbstractJobImpl> actionItems)
			throws WBEMException {

		setAbstractJobImpls(actionItems);
		createConcreteJobFromAbstractJobs();
		mLogger.log( Level.INFO, "CoalescedJob {0} starting", new Object[]{getJob().getInstanceID()} );

		// Get RMI Object
		markServerJobStarted( 0 );
		RMIObjectMapping device = RMIObjectMapping.getRMIObjectMapping( getDeviceSerialNumber() );
		RMIObjectCache rmiObj = device.getRMIObject();
		SanRemote sanRemote = null;
		try
		{
			sanRemote = rmiObj.keyValueAPI_GetSanRemote();
		}
		catch( RemoteException | NotBoundException e )
		{
			Throwable t = e;
			for(;null != t.getCause(); t = t.getCause());
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, "Error getting SanRemote object", null, t );
		}

		Queue<SanData> rmiObjects = createRMIObjects( rmiObj, sanRemote );
		getHitachiJobServiceObject().updateServerJobPercentComplete(75, true);
		updateChildrenJobPercentComplete( 50 );

		// The first poll yields the general parameter and the second the request.
		SanResponse response = invoke(rmiObj, rmiObjects.poll(), (SanRequest)rmiObjects.poll(), sanRemote );	
		try
		{
			// A request-level error fails the whole job before any per-pool result is read.
			if( 0 != response.errorCode() ){

				SanObject errorInfo = response.getObj( "ErrorInfo" );
				int[] message = errorInfo.getIntArray( "MessageId" );
				String msg = String.format("Deleting pool failed with code %d, message %d-%d", response.errorCode(), message[0], message[1] );
				throw new WBEMException( msg );
			}

			getHitachiJobServiceObject().updateServerJobPercentComplete(99, true);
			updateChildrenJobPercentComplete( 75 );
			checkIndividualPGs( rmiObj, response.getList("ParityGroups") );
			markServerJobDone();
		}
		catch( SanDataException e )
		{
			throw new WBEMException( WBEMException.CIM_ERR_FAILED, e.toString(), null, e );
		}
	}
}
