package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.wbem.WBEMException;

/**
 * The Instrumentation Implementation for Associations.  Intrumentation for 
 * Associations are handled identically.  This class extends
 * {@link BaseInstrumentation} and implements the interfaces:
 * <ul>
 * <li>{@link ReferenceInterface}</li>
 * <li>{@link AssocInstrumentationInterface}</li>
 * </ul>
 * 
 */
public abstract class BaseAssocInstrumentation extends BaseInstrumentation 
implements AssocInstrumentationInterface, ReferenceInterface {
	/**
	 * The two referenced instrumentations serve every lookup and enumeration. Association keys are
	 * named by the reference property names and typed by the reference class names.
	 */
	private final BaseInstrumentation mReference1;
	private final BaseInstrumentation mReference2;

	private final String mClassName;
	private final String mReference1PropertyName;
	private final String mReference2PropertyName;
	private final String mReference1ClassName;
	private final String mReference2ClassName;

	/**
	 * The constructor for the BaseAssocInstrumentation which is used to initialize
	 * all passed data
	 * 
	 * @param className
	 * @param ref1ClassName
	 * @param ref1PropName
	 * @param ref1Inst
	 * @param ref2ClassName
	 * @param ref2PropName
	 * @param ref2Inst
	 */
	protected BaseAssocInstrumentation(String className, String ref1ClassName,
			String ref1PropName, BaseInstrumentation ref1Inst,
			String ref2ClassName, String ref2PropName, BaseInstrumentation ref2Inst){
		//initialize data
		mClassName = className;
		mReference1 = ref1Inst;
		mReference2 = ref2Inst;
		mReference1ClassName = ref1ClassName;
		mReference2ClassName = ref2ClassName;
		mReference1PropertyName = ref1PropName;
		mReference2PropertyName = ref2PropName;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.ReferenceInterface#AddReference(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, com.elbelio.smi.common.ReferenceInfo)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void AddReference(CustomCloseableIterator<?> iter, CIMObjectPath op,
			ReferenceInfo refInfo) {
		// A null refInfo adds nothing to iter.
		if(null!=refInfo) {
			CIMObjectPath ref1 = refInfo.getReference1();
			CIMObjectPath ref2 = refInfo.getReference2();
			String classname1 = null != ref1 ? ref1.getObjectName() : null;
			String classname2 = null != ref2 ? ref2.getObjectName() : null;
			// Key names come from the roles in refInfo and key types from the referenced paths'
			// class names. A null reference gives a null class name and a null value.
			CIMProperty<?>[] keys = new CIMProperty[]{
					new CIMProperty(refInfo.getReference1Role(), new CIMDataType(classname1), ref1, true),
					new CIMProperty(refInfo.getReference2Role(), new CIMDataType(classname2), ref2, true)};

			//generate objectpath
			CIMObjectPath retOP = new CIMObjectPath(op.getScheme(), op.getHost(),
					op.getPort(), op.getNamespace(),
					mClassName, keys,
					op.getXmlSchemaName());

			// Either the path alone is added, or a full instance trimmed to the requested property
			// list.
			if(refInfo.isObjectPath()){
				//return object path
				iter.add(retOP);
			}
			else{
				//generate instance with selected properties
				CIMProperty<?> []addProps = getAdditionalProperties();
				// A null from an overriding getAdditionalProperties is treated as no additional
				// properties.
				int newPropsLen = null != addProps ? addProps.length : 0;
				// The two keys come first, then any additional properties. Example: two additional
				// properties give an array of length 4, with keys at 0 and 1 and extras at 2 and
				// 3.
				CIMProperty<?>[] props = new CIMProperty[newPropsLen+2];
				props[0]=keys[0];
				props[1]=keys[1];
				for(int i=0;i<newPropsLen && null!=addProps;i++){
					props[i+2]=addProps[i];
				}
				CIMInstance ci = new CIMInstance(retOP, props);

				//use filter properties to remove unwanted properties from instance.
				iter.add(ci.filterProperties(refInfo.getPropertyList()));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.BaseInstrumentation#assocEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	public void assocEnumerate(
			CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role,
			String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath)
	throws WBEMException {
		//call overloaded assoc enumerate
		assocEnumerate(iter, assocName, objectName, resultClass, role, resultRole,
				propertyList, filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
				true);
	}

	/**
	 * Overload of assocEnumerate that can skip the instance existence check
	 * 
	 * @param iter
	 * @param assocName
	 * @param objectName
	 * @param resultClass
	 * @param role
	 * @param resultRole
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @param shouldTestInst
	 * @throws WBEMException
	 */
	public void assocEnumerate(
			CustomCloseableIterator<?> iter, CIMObjectPath assocName,
			CIMObjectPath objectName, String resultClass, String role,
			String resultRole, String[] propertyList,
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath, boolean shouldTestInst)
	throws WBEMException {
		// On any failure the error is stored on iter and iter is closed before rethrowing. A
		// consumer reading iter sees the failure, and so does the caller.
		try{
			boolean needToCloseIter = true;
			//confirm association name matches instrumentation name
			if(null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName())){
				//handle request for reference1 to return reference2
				if(objectName.getObjectName().equalsIgnoreCase(mReference1ClassName)
						&& (null==role || role.equalsIgnoreCase(mReference1PropertyName))
						&& (null==resultRole || resultRole.equalsIgnoreCase(mReference2PropertyName))){
					//validate existence of instance
					if(!shouldTestInst || mReference1.instanceExists(objectName)){
						// shouldTestInst set to false skips the instanceExists call on reference
						// 1.
						Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);

						//use reference 2 to enumerate
						CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								mReference2ClassName, null);

						// This enumerate is left to finish iter, so iter must not be completed
						// here as well.
						mReference2.enumerate(iter, opReference2, propertyList, 
								filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
								ref2SearchProps, null);
						//cannot close iterator
						needToCloseIter = false;
					}

				} //handle request for reference2 to return reference1
				else if(objectName.getObjectName().equalsIgnoreCase(mReference2ClassName) 
						&& (null==role || role.equalsIgnoreCase(mReference2PropertyName))
						&& (null==resultRole || resultRole.equalsIgnoreCase(mReference1PropertyName))
						//validate instance
						&& (!shouldTestInst || mReference2.instanceExists(objectName))){
					Hashtable<String, Object> ref1SearchProps =
						getReference1SearchProperties(objectName);
					//use reference 1 to enumerate
					CIMObjectPath opReference1 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
							objectName.getPort(), objectName.getNamespace(), 
							mReference1ClassName, null);
					mReference1.enumerate(iter, opReference1, propertyList, 
							filterQueryLanguage, filterQuery, continueOnError, isObjectPath,
							ref1SearchProps, null);
					//cannot close iterator
					needToCloseIter = false;
				} 
			}
			// An unknown association, an unmatched class or role, or a missing source instance all
			// end as an empty, completed result, not an error.
			if(null != iter && needToCloseIter){
				iter.done();
			}
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			//wrap unexpected exception
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * OVERRIDEN BaseInstrumentation method calling this method will 
	 * enumerate through each of the association elements. 
	 * 
	 * @param iter
	 * @param objectName
	 * @param propertyList
	 * @param filterQueryLanguage
	 * @param filterQuery
	 * @param continueOnError
	 * @param isObjectPath
	 * @param expectedValues
	 * @param refInfo
	 * @throws WBEMException
	 */
	@Override
	public void enumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath objectName, String []propertyList, 
			String filterQueryLanguage, String filterQuery,
			boolean continueOnError, boolean isObjectPath,
			Hashtable<String, Object> expectedValues, ReferenceInfo refInfo)
	throws WBEMException {
		try{
			CIMObjectPath opReference1;
			CIMObjectPath opReference2;
			//use Reference 1 to enumerate
			CustomCloseableIterator<CIMObjectPath> iterReference1 = 
				new CustomCloseableIterator<CIMObjectPath>();
			//obtain opReference1 from the object path
			opReference1 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
					objectName.getPort(), objectName.getNamespace(), 
					mReference1ClassName, null);

			//use Reference 1 to enumerate - return object paths
			mReference1.enumerate(iterReference1, opReference1, propertyList, 
					filterQueryLanguage, filterQuery, continueOnError, true, null,
					null);
			// Built once outside the loop. Every reference 2 enumeration reuses this class-only
			// path.
			opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
					objectName.getPort(), objectName.getNamespace(), 
					mReference2ClassName, null);

			//enumerate opReference1 objects
			while(iterReference1.hasNext()){
				//get opReference1
				opReference1 = iterReference1.next();
				// Reference 2 is enumerated once for every reference 1 path. Subclasses narrow
				// each pairing by overriding getReference2SearchProperties; the default returns
				// null.
				Hashtable<String, Object> expValues =
					getReference2SearchProperties(opReference1);

				//use reference 2 to enumerate
				CustomCloseableIterator<CIMObjectPath> iterReference2 = 
					new CustomCloseableIterator<CIMObjectPath>();

				// Only paths of reference 2 are needed to build the pairs, so no properties or
				// query filter are passed. The caller's filter applies only to the reference 1
				// enumeration.
				mReference2.enumerate(iterReference2, opReference2, new String[0], 
						null, null, continueOnError, true, expValues, null);

				//add objects to iter
				while(iterReference2.hasNext()){
					//add to iter, but continue running
					if(isObjectPath){
						// The argument order matters: the reference 1 path is the first vararg and
						// the reference 2 path the second, matching generateObjectPath.
						iter.add(generateObjectPath(objectName, opReference1, iterReference2.next()));
					}
					else{
						//generate instance
						CIMInstance instAssoc = 
							generateInstance(objectName, propertyList, opReference1, iterReference2.next());
						//if not null add association to iterator
						if(null != instAssoc){
							// Filtered again here because an override of generateInstance may
							// return an unfiltered instance.
							iter.add(instAssoc.filterProperties(propertyList));
						}
					}
				}
			}
			//signal that the result iterator is complete
			if(null != iter){
				iter.done();
			}
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			//wrap unexpected exception
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}

	/**
	 * THIS METHOD CAN BE OVERRIDDEN
	 */
	@Override
	public CIMInstance generateInstance(CIMObjectPath objectName,String []propertyList, Object... o) 
		throws Exception {
		//make sure we were passed a reference1 and a reference2
		CIMObjectPath opAssoc = generateObjectPath(objectName, o);

		//get the reference 1 and reference 2 properties from the object path
		CIMProperty<?> key1 = opAssoc.getKey(mReference1PropertyName);
		// Both keys were just built under these property names by generateObjectPath.
		CIMProperty<?> key2 = opAssoc.getKey(mReference2PropertyName);

		//add additional properties if any are defined
		CIMProperty<?> []addProps = getAdditionalProperties();
		int newPropsLen = null != addProps ? addProps.length : 0;

		//reference props + new array len
		CIMProperty<?>[] props = new CIMProperty[newPropsLen+2];

		//set up reference property values
		props[0] = key1;
		props[1] = key2;

		//copy additional properties
		for(int i=0;i<newPropsLen && null!=addProps;i++){
			props[i+2]=addProps[i];
		}

		//construct the instance
		return new CIMInstance(opAssoc, props).filterProperties(propertyList);
	}

	/**
	 * THIS METHOD CAN BE OVERRIDDEN
	 */
	@Override
	public CIMObjectPath generateObjectPath(CIMObjectPath objectPath, Object... o) 
		throws Exception {
		// Exactly two CIMObjectPath varargs are expected, reference 1 first, then reference 2.
		ProviderLibs.validateVARArgs(new Class<?>[]{CIMObjectPath.class, CIMObjectPath.class}, o, mClassName);

		//set up property values
		CIMProperty<?>[] keys = 
			new CIMProperty[] {
				new CIMProperty(mReference1PropertyName, new CIMDataType(mReference1ClassName), 
						(CIMObjectPath) o[0], true),
						new CIMProperty(mReference2PropertyName, new CIMDataType(mReference2ClassName), 
								(CIMObjectPath) o[1], true)};

		// The schema name is fixed here. Paths built in AddReference instead copy the schema name
		// of the passed path.
		return new CIMObjectPath(objectPath.getScheme(), objectPath.getHost(), 
				objectPath.getPort(), objectPath.getNamespace(), 
				mClassName, keys, "http://schemas.elbelio.com/wbem/wsman/1/vsp");
	}

	/**
	 * getter method - returns additional properties
	 * @return
	 */
	public CIMProperty<?>[] getAdditionalProperties()
	{
		// Returns an empty array, not null, so by default the association holds only its two
		// reference keys.
		return new CIMProperty[0];
	}

	/**
	 * OVERRIDEN BaseInstrumentation method
	 */
	@Override
	public CIMInstance getInstance(CIMObjectPath opObjectName,
			String[] iePropertyList) throws WBEMException {
		try{
			//first determine if instance exists & get reference info
			String pnReference1 = mReference1PropertyName;
			// A missing key gives a null path. The lookup then fails or returns null, and the
			// association is reported as not found.
			CIMObjectPath opReference1 = opObjectName.getKey(pnReference1) != null
			? (CIMObjectPath) (opObjectName.getKey(pnReference1)).getValue() : null;

			CIMInstance instReference1 = null;
			// Only WBEMException is swallowed and treated as absence. Any other Throwable reaches
			// the outer catch and becomes CIM_ERR_FAILED.
			try{
				//use the instrumentation to try to get the instance
				instReference1 = mReference1.getInstance(opReference1, new String[]{});
			}catch(WBEMException we){
				//expected error state
			}

			// Reference 2 is looked up only after reference 1 is found.
			if(null != instReference1){
				//if reference 1 exists determine if reference 2 exists
				String pnReference2 = mReference2PropertyName;
				CIMObjectPath opReference2 = opObjectName.getKey(pnReference2) != null
				? (CIMObjectPath) (opObjectName.getKey(pnReference2)).getValue() : null;
				CIMInstance instReference2 = null;
				try {
					//use the instrumentation to try to get the instance
					instReference2 = mReference2.getInstance(opReference2, new String[]{});
				} catch (WBEMException e) {
					//expected error state
				}
				//instance exists for reference 2
				if(null != instReference2) {

					//update reference 1 and reference 2 object paths - cannot be null
					opReference1 = instReference1.getObjectPath();
					opReference2 = instReference2.getObjectPath();
					//return created instance - force priority on what the user sees
					CIMInstance instReturn = generateInstance(opObjectName, iePropertyList, 
							instReference1.getObjectPath(), 
							instReference2.getObjectPath());
					//filter properties & return reduced instance
					return instReturn.filterProperties(iePropertyList);
				}
				//instance not found for reference 2
				else
				{
					// Falls through to the CIM_ERR_NOT_FOUND thrown at the end.
					mLogger.finest("Unable to find instance: " + opReference2);
				}
			}
			else{
				mLogger.finest("Unable to find instance: " + opReference1);
			}
		}catch(WBEMException we){
			// Rethrown unchanged so that its status code is kept and not wrapped as
			// CIM_ERR_FAILED.
			throw(we);
		}catch(Throwable th){
			//wrap unexpected exception
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
		}

		//one of the referenced instances was not found
		throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, opObjectName.toString());
	}

	/**
	 * getter method
	 * @return The Reference 1 Class Name
	 */
	public String getReference1ClassName() {
		return mReference1ClassName;
	}

	/**
	 * getter method
	 * @return the reference 1 BaseInstrumentation
	 */
	public BaseInstrumentation getReference1Instrumentation(){
		return mReference1;
	}

	/**
	 * getter method
	 * @return The name of the Reference 1 Property
	 */
	public String getReference1PropertyName() {
		return mReference1PropertyName;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.AssocInstrumentationInterface#getReference1SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference1SearchProperties(
			CIMObjectPath opRef2) {
		//default returns none
		return null;
	}

	/**
	 * getter method
	 * @return the Reference 2 Class Name
	 */
	public String getReference2ClassName() {
		return mReference2ClassName;
	}

	/**
	 * getter method
	 * @return the reference 2 BaseInstrumentation
	 */
	public BaseInstrumentation getReference2Instrumentation(){
		return mReference2;
	}

	/**
	 * getter method
	 * @return The name of the Reference 2 Property
	 */
	public String getReference2PropertyName() {
		return mReference2PropertyName;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.AssocInstrumentationInterface#getReference2SearchProperties(javax.cim.CIMObjectPath)
	 */
	@Override
	public Hashtable<String, Object> getReference2SearchProperties(
			CIMObjectPath opRef1) {
		//default returns none
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elbelio.smi.instrumentation.ReferenceInterface#refEnumerate(com.elbelio.smi.common.CustomCloseableIterator, javax.cim.CIMObjectPath, javax.cim.CIMObjectPath, java.lang.String, java.lang.String[], java.lang.String, java.lang.String, boolean, boolean)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void refEnumerate(CustomCloseableIterator<?> iter,
			CIMObjectPath assocName, CIMObjectPath objectName, String role,
			String[] propertyList, String filterQueryLanguage,
			String filterQuery, boolean continueOnError, boolean isObjectPath)
	throws WBEMException {
		try{
			boolean needToCloseIter = true;
			//confirm association name matches instrumentation name
			if(null != assocName && mClassName.equalsIgnoreCase(assocName.getObjectName())){
				//handle request for reference1 to return reference2
				if(objectName.getObjectName().equalsIgnoreCase(mReference1ClassName)
						&& (null==role || role.equalsIgnoreCase(mReference1PropertyName))
				){
					//validate existence of instance
					if(mReference1.instanceExists(objectName)){
						Hashtable<String, Object> ref2SearchProps = getReference2SearchProperties(objectName);

						//use reference 2 to enumerate
						CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								mReference2ClassName, null);
						CIMObjectPath opObjectName = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								objectName.getObjectName(), objectName.getKeys(),
								objectName.getXmlSchemaName());

						// Only the reference 1 side is filled with a copy of the given path. The
						// reference 2 side stays null here.
						ReferenceInfo refInfo = new ReferenceInfo(opObjectName, null, 
								mReference1PropertyName,
								mReference2PropertyName,
								propertyList, 
								isObjectPath, this);
						// The property list and object-path choice travel in refInfo rather than
						// in the call, because AddReference reads refInfo.isObjectPath() and
						// refInfo.getPropertyList() to shape each result. Reference 2 itself is
						// enumerated as bare object paths with no query filter.
						mReference2.enumerate(iter, opReference2, new String[0], 
								null, null,
								continueOnError, true, ref2SearchProps, refInfo);
						//cannot close iterator
						needToCloseIter = false;
					}

				} //handle request for reference2 to return reference1
				else if(objectName.getObjectName().equalsIgnoreCase(mReference2ClassName) 
						&& (null==role || role.equalsIgnoreCase(mReference2PropertyName))){
					//validate instance
					if(mReference2.instanceExists(objectName)){
						Hashtable<String, Object> ref2SearchProps = getReference1SearchProperties(objectName);

						//use reference 1 to enumerate
						CIMObjectPath opReference2 = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								mReference1ClassName, null);
						CIMObjectPath opPassedIn = new CIMObjectPath(objectName.getScheme(), objectName.getHost(), 
								objectName.getPort(), objectName.getNamespace(), 
								objectName.getObjectName(), objectName.getKeys(),
								objectName.getXmlSchemaName());

						// The mirror of the reference 1 branch: only the reference 2 side is
						// filled, and the reference 1 side stays null.
						ReferenceInfo refInfo = new ReferenceInfo(null, opPassedIn, 
								mReference1PropertyName,
								mReference2PropertyName,
								propertyList, 
								isObjectPath, this);
						mReference1.enumerate(iter, opReference2, new String[0], 
								null, null,
								continueOnError, true, ref2SearchProps, refInfo);
						//cannot close iterator
						needToCloseIter = false;
					}
				} 
			}
			if(null != iter && needToCloseIter){
				iter.done();
			}
		}catch(WBEMException we){
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}catch(Throwable th){
			//log unexpected exception
			WBEMException we = new WBEMException(WBEMException.CIM_ERR_FAILED, th.toString(), null, th);
			// Unlike the other methods, refEnumerate also logs unexpected failures before wrapping
			// them.
			mLogger.log(Level.SEVERE, th.getLocalizedMessage(), th);
			if(null != iter){
				iter.setException(we);
				iter.close();
			}
			throw we;
		}
	}
}
