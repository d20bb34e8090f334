package com.elbelio.smi.cache;

import com.elbelio.smi.common.ResourceGroupInfo;
import com.elbelio.smi.common.ResourceRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;

import lanvivan.common.Robj_interface_VerLeaf;

/**
 * Class to monitor for changes in the Resource Groups.
 * 
 */
public class ResourceGroupInfoVersionChecker extends AbstractVersionChecker {

	
	/**
	 * Callback interface for classes wanting to know of Resource Group changes.
	 * NOTE: This should execute quickly to not stroll all over others.
	 */
	public interface RSGUpdateCallback{
		/**
		 * Called whenever a Resource Group has been updated.
		 * @param type The type of the changed elements.
		 * @param addedElements The added object IDs.
		 * @param removed The removed object IDs.
		 */
		public void RSGUpdated(ResourceGroupInfo.SearchType type, TreeSet<String> addedElements, TreeSet<String> removed);
	}
	/**
	 * A single static registry is shared by every subsystem's checkers and keyed only by type.
	 * Registrations are never removed.
	 */
	private static final Map<ResourceGroupInfo.SearchType, List<RSGUpdateCallback>> callbacks = new HashMap<ResourceGroupInfo.SearchType, List<RSGUpdateCallback>>();

	/**
	 * Creates the list on first request, so callers never get null.
	 */
	private static synchronized List<RSGUpdateCallback> getCallbackList(ResourceGroupInfo.SearchType type) {
		List<RSGUpdateCallback> theList = callbacks.get(type);
		if (null == theList) {
			theList = new ArrayList<RSGUpdateCallback>();
			callbacks.put(type, theList);
		}
		return theList;
	}
	/**
	 * Registers a class for callbacks on Resource Group updates.
	 */
	public static void registerForRSGUpdates(ResourceGroupInfo.SearchType type, RSGUpdateCallback callee) {
		List<RSGUpdateCallback> theList = getCallbackList(type);
		// Duplicate registration of the same callee is ignored, based on equals.
		if (!theList.contains(callee)) {
			theList.add(callee);
		}
	}

	protected ResourceGroupInfoVersionChecker(String serialNumber) {
	    super(serialNumber);
		CacheUpdater.registerVersionChecker(CacheUpdater.ConfVerID.RESOURCEGRP, this);
	}

	/** {@inheritDoc} */
	@Override
	public void checkVersionDetails(Robj_interface_VerLeaf[] currentChildren,
			Robj_interface_VerLeaf[] prevChildren) {
		
		//check to see if this array is licensed. Otherwise don't bother.
		if (!ResourceRestriction.isUsingResourceRestriction(getSerialNumber())) {
			// Arrays without resource restriction are neither compared nor reported, and no RSG
			// callbacks fire.
			return;
		}

		try {
			mLogger.info("Checking ResourceGroupInfo version");
	
			ArrayList<ResourceGroupInfo> added = new ArrayList<ResourceGroupInfo>();
			ArrayList<ResourceGroupInfo> modified = new ArrayList<ResourceGroupInfo>();
			ArrayList<ResourceGroupInfo> removed = new ArrayList<ResourceGroupInfo>();
			Map<ResourceGroupInfo.SearchType, TreeSet<String>> addedElements = new HashMap<ResourceGroupInfo.SearchType, TreeSet<String>>();
			// Every SearchType other than NONE needs an entry in both maps. The callback thread
			// calls isEmpty() on whatever set it looks up.
			addedElements.put(ResourceGroupInfo.SearchType.DN, new TreeSet<String>());
			addedElements.put(ResourceGroupInfo.SearchType.PG, new TreeSet<String>());
			addedElements.put(ResourceGroupInfo.SearchType.PHGI, new TreeSet<String>());
			addedElements.put(ResourceGroupInfo.SearchType.PORT, new TreeSet<String>());
			Map<ResourceGroupInfo.SearchType, TreeSet<String>> removedElements = new HashMap<ResourceGroupInfo.SearchType, TreeSet<String>>();
			removedElements.put(ResourceGroupInfo.SearchType.DN, new TreeSet<String>());
			removedElements.put(ResourceGroupInfo.SearchType.PG, new TreeSet<String>());
			removedElements.put(ResourceGroupInfo.SearchType.PHGI, new TreeSet<String>());
			removedElements.put(ResourceGroupInfo.SearchType.PORT, new TreeSet<String>());

			ResourceGroupInfo.compareCachedResourceGroup2Backend(added, modified, removed, getSerialNumber(), addedElements, removedElements);
			
			/* 
			 * Callback for RSG updates.
			 */
			processModifiedResourceGroups(addedElements, removedElements);

			
			if (!removed.isEmpty()) {
				//We have something removed
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.DELETE, 
						CacheUpdater.CallBackType.RESOURCEGRP, removed.toArray(new ResourceGroupInfo[removed.size()]));
			}
			if (!added.isEmpty()) {
				//We have something added
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.ADD, 
						CacheUpdater.CallBackType.RESOURCEGRP, added.toArray(new ResourceGroupInfo[added.size()]));
			}
			if (!modified.isEmpty()) {
				//We have something modified
				CacheUpdater.doCallback(getSerialNumber(), CacheUpdateType.MODIFY, 
						CacheUpdater.CallBackType.RESOURCEGRP, modified.toArray(new ResourceGroupInfo[modified.size()]));
			}
		} catch (Throwable cce) {
			mLogger.log(Level.SEVERE, "Unexpected exception updating ResourceGroupInfo cache: " + cce, cce);
		}
	}
	
	
	
	/**
	 * Notifies the registered callbacks of the changed elements on a separate thread.
	 * @param addedElements
	 * @param removedElements
	 */
	private void processModifiedResourceGroups(final Map<ResourceGroupInfo.SearchType, TreeSet<String>> addedElements, 
			final Map<ResourceGroupInfo.SearchType, TreeSet<String>> removedElements) {
		// The callees receive the same TreeSet instances that the comparison filled, not copies.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					for (ResourceGroupInfo.SearchType type : ResourceGroupInfo.SearchType.values()) {
						if (ResourceGroupInfo.SearchType.NONE == type) {
							continue;
						}
						TreeSet<String> added = addedElements.get(type);
						TreeSet<String> removed = removedElements.get(type);
						
						
						// Types with no added or removed IDs notify no one.
						if (!added.isEmpty() || !removed.isEmpty()) {
							ListIterator<RSGUpdateCallback> cb = getCallbackList(type).listIterator();
							while (cb.hasNext()) {
								RSGUpdateCallback callee = cb.next();
								// A failing callee is logged, and the remaining callees for the
								// type are still called.
								try {
									callee.RSGUpdated(type, added, removed);
								} catch (Throwable t) {
									mLogger.log(Level.SEVERE, "Unexpected exception from " + callee, t);
								}
								
							}
						}
					}
				} catch (Throwable t) {
					mLogger.log(Level.SEVERE, "Unexpected exception processing RSG callbacks", t);
				}
			}
			
		});
		t.setName("RSG Callback");
		t.setDaemon(true);
		t.start();

	}



}
