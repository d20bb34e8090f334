/*
 * Describes the storage capabilities of one array group, one thin pool, or a storage-system-wide
 * default, using javax.cim and javax.wbem types for a provider that reports them. Instances are
 * built from a ChassisArrayGroup, from a ThinPool, or through the protected field-by-field
 * constructor. The static finders look up the source object in an RMIObjectCache and attach the
 * storage system name from its mapping container. Two static templates hold the primordial and
 * imported-primordial defaults; callers receive a clone stamped with their system name under the
 * template's lock. getRaidLevel derives a RAID name from the redundancy and stripe-length fields
 * when none is stored, and getInstanceID builds the key that toString also returns.
 */
package com.elbelio.smi.common;

import com.elbelio.smi.cache.RMIObjectCache;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMException;

/**
 * Value type: equals and hashCode both cover every instance field, and clone copies each of them
 * into new value objects.
 */
public class StorageCapabilitiesIMPL implements Serializable
{
    /**
     * Create StorageCapabilities for imported volumes that can use any storage.
     */
    private static final StorageCapabilitiesIMPL mImportedPrimodialCaps =
            new StorageCapabilitiesIMPL( -1, -1, false, // array group
                                         ProviderConstants.UINT16_ONE, ProviderConstants.UINT16_ONE,
                                         ProviderConstants.UINT16_ONE, // data
                                         ProviderConstants.UINT16_ZED, ProviderConstants.UINT16_ZED,
                                         ProviderConstants.UINT16_ZED, // pkg
                                         null, null, null, null, true, true );

    /**
     * Create StorageCapabilities that define functions across all storage.
     */
    private static final StorageCapabilitiesIMPL mPrimordialCaps =
            new StorageCapabilitiesIMPL( -1, -1, true, //array group
                                         ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_ONE,
                                         ProviderConstants.UINT16_ONE, // data
                                         ProviderConstants.UINT16_TWO, ProviderConstants.UINT16_ZED,
                                         ProviderConstants.UINT16_ONE, // pkg
                                         ProviderConstants.UINT16_FOUR, ProviderConstants.UINT16_TWO,
                                         null, null, false, true );

    private static final long serialVersionUID = 1L;

    /**
     * Find capabilities for a given chassis and array group
     */
    public static final StorageCapabilitiesIMPL findCapabilities( int chassis, int arrayGroup,
                                                                  RMIObjectCache pRMIObj ) throws WBEMException
    {
        // Returns null when no matching chassis and array group is found. A WBEMException thrown
        // by ChassisArrayGroup.find itself propagates unchanged, because only the construction
        // below sits inside the try.
        StorageCapabilitiesIMPL ret = null;
        boolean getObjOnly = false;
        final ChassisArrayGroup data = ChassisArrayGroup.find( pRMIObj, null, Integer.valueOf( chassis ),
                                                               Integer.valueOf( arrayGroup ), getObjOnly );

        if ( data != null )
        {
            try
            {
                // The system name comes from the cache's mapping container, so a failure to read
                // it is also caught below.
                ret = new StorageCapabilitiesIMPL( data, pRMIObj.getSMISMappingContainer().getStorageSystemName() );
            }
            catch ( final Exception e )
            {
                // Any failure while building, including the constructor's own WBEMException, is
                // rewrapped as CIM_ERR_FAILED with the original cause kept.
                throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while finding capabilities: " + e, null, e );
            }
        }

        return ret;
    }

    /**
     * Looks up a thin pool of type AOU by ID and wraps it, returning null when no pool matches.
     * Unlike findCapabilities, the lookup is inside the try, so any exception from find, the name
     * lookup or the constructor comes out as a CIM_ERR_FAILED WBEMException.
     */
    public static StorageCapabilitiesIMPL findThinPoolCapability( final short thinPoolID, final RMIObjectCache rmiObj )
            throws WBEMException
    {
        StorageCapabilitiesIMPL ret = null;

        try
        {
            final ThinPool tp = ThinPool.find( rmiObj, thinPoolID, ThinPool.ThinPoolType.AOU );
            if ( tp != null )
            {
                ret = new StorageCapabilitiesIMPL( tp, rmiObj.getSMISMappingContainer().getStorageSystemName() );
            }

            return ret;
        }
        catch ( final Exception e )
        {
            throw new WBEMException( WBEMException.CIM_ERR_FAILED, "Exception while finding capabilities: " + e, null, e );
        }
    }

    /**
     * When an import is to be imported, but neither the raid level, nor the
     * raid group ( because it's imported ), then create a default that can
     * be used by CanCreateElement to determine the best fit between import
     * storage and resources on the import target.
     * @return a copy of the default StorageCapabilitiesIMPL used especially
     *         for importing
     * @throws WBEMException If thrown the calling provider method should throw
     *                       a CIM_ERR_FAILED
     */
    public static final StorageCapabilitiesIMPL getImportedPrimordialCaps( final String
                                                                           pSysName ) throws WBEMException
    {
        StorageCapabilitiesIMPL newImportedPrimodialCaps;

        if ( pSysName != null )
        {
            // Locking the shared template stops a concurrent caller from stamping its own name
            // between this assignment and the clone. The name is reset to null before the lock is
            // released, so the template keeps no caller's name afterwards.
            synchronized ( mImportedPrimodialCaps )
            {
                mImportedPrimodialCaps.mSystemName = pSysName;
                try
                {
                    // clone builds a new object and copies every field into new values, so the
                    // caller may change the result without touching the template. The template's
                    // imported and primordial flags are both true, so the copy's instance ID ends
                    // in ".ImportedPrimordial".
                    newImportedPrimodialCaps = (StorageCapabilitiesIMPL)( mImportedPrimodialCaps.clone() );
                }
                catch ( final CloneNotSupportedException e )
                {
                    // The clone override in this class never throws CloneNotSupportedException, so
                    // this branch is not reached from here.
                    throw new NullPointerException( "Clone not supported" );
                }
                mImportedPrimodialCaps.mSystemName = null;
            }

            return ( newImportedPrimodialCaps );
        }
        else
        {
            // A null name is rejected before the lock is taken; getInstanceID would throw on a
            // copy without one.
            throw new WBEMException( "System name must be provided" );
        }
    }

    /**
     * Get the Primordial Storage Capabilities
     * @return a Primodial Storage Capabilities
     * @throws WBEMException If thrown the calling provider method should throw
     *                       a CIM_ERR_FAILED
     */
    public static final StorageCapabilitiesIMPL getPrimordialCaps( final String pSysName ) throws WBEMException
    {
        StorageCapabilitiesIMPL newPrimodialCaps;

        if ( pSysName != null )
        {
            // Same stamp, clone and reset sequence as getImportedPrimordialCaps, on the primordial
            // template. That template sets a stripe length and parity layout and has imported
            // false, so the copy's instance ID ends in ".Primordial".
            synchronized ( mPrimordialCaps )
            {
                mPrimordialCaps.mSystemName = pSysName;
                try
                {
                    newPrimodialCaps = (StorageCapabilitiesIMPL)( mPrimordialCaps.clone() );
                }
                catch ( final CloneNotSupportedException e )
                {
                    throw new NullPointerException( "Clone not supported" );
                }
                mPrimordialCaps.mSystemName = null;
            }

            return ( newPrimodialCaps );
        }
        else
        {
            throw new WBEMException( "System name must be provided" );
        }
    }

    /**
     * Returns the part of an instance ID before its first dot. For "SYS.1.5", firstDot is 3 and
     * substring(3) is ".1.5", whose first dot is at 0, so the result is substring(0, 3) = "SYS".
     * An ID with no dot makes firstDot -1, and substring(-1) throws
     * StringIndexOutOfBoundsException; a null ID throws NullPointerException.
     */
    protected static final String getSystemNameFromInstID( final String instID )
    {
        String ret = null;
        int firstDot = 0;
        int secondDot = -1;

        firstDot = instID.indexOf( "." );
        secondDot = instID.substring( firstDot ).indexOf( "." );

        ret = instID.substring( 0, firstDot + secondDot );

        return ret;
    }

    /**
     * Array group number, or the pool ID for a thin pool; -1 when unset and on primordial objects.
     */
    protected int mArrayGroup;

    /**
     * Chassis number; -1 for thin pools and primordial objects, and left out of the instance ID in
     * both cases.
     */
    protected int mChassis;
    protected UnsignedInteger16 mDataRedun;
    protected UnsignedInteger16 mDataRedunMax;
    protected UnsignedInteger16 mDataRedunMin;
    /**
     * Delta reservation and its bounds; the base constructor starts all three at 100 and nothing
     * else in this class assigns them.
     */
    protected UnsignedInteger16 mDeltaRes;
    protected UnsignedInteger16 mDeltaResMax;
    protected UnsignedInteger16 mDeltaResMin;
    /**
     * May be null (a thin pool with a disk count of zero, or the imported template). getRaidLevel
     * replaces it with a default when its value is not one that method maps.
     */
    protected UnsignedInteger16 mExtentStripLength;
    protected boolean mNoSinglePointOfFailure;
    protected UnsignedInteger16 mParityLayout;
    protected UnsignedInteger16 mPkgRedun;
    protected UnsignedInteger16 mPkgRedunMax;
    protected UnsignedInteger16 mPkgRedunMin;
    /**
     * Marks a storage-wide template; its instance ID uses "Primordial" instead of chassis and
     * group numbers.
     */
    protected boolean mPrimordial;
    /**
     * Set only by the ThinPool constructor; it drops the chassis part from the instance ID.
     */
    protected boolean mThin;

    /**
     * Either a RAID name, "UNKNOWN", or null. getRaidLevel returns it unchanged only when it
     * starts with "RAID" and otherwise derives a name.
     */
    protected String mRaidLevel;

    /**
     * Indicates that this StorageCapabilities object is used
     * for external volumes
     */
    protected boolean mImported;
    /**
     * Required by getInstanceID and therefore by toString; the static templates hold it only while
     * a caller's lock is held.
     */
    protected String mSystemName;
    protected boolean mOpenVolume;
    /**
     * True when the ThinPool reports an AOU pool; read only by equals, hashCode and clone in this
     * class.
     */
    protected boolean mAOUPool;

    /**
     * Base for every other constructor and for clone. The three delta-reservation fields share one
     * UnsignedInteger16 of 100, chassis and group start at -1, and every other object field stays
     * null.
     */
    protected StorageCapabilitiesIMPL()
    {
        final UnsignedInteger16 integer = new UnsignedInteger16( 100 );
        mDeltaRes = integer;
        mDeltaResMax = integer;
        mDeltaResMin = integer;
        mThin = false;
        mChassis = -1;
        mArrayGroup = -1;
        mImported = false;
    }

    /**
     * Builds capabilities from a real array group. Data and package redundancy each use one value
     * for default, min and max, taken from ProviderLibs for the group's RAID string.
     */
    public StorageCapabilitiesIMPL( final ChassisArrayGroup cag, final String systemName ) throws WBEMException
    {
        this();

        boolean raid1Plus = true;
        // Only an exact "UNKNOWN" or a case-insensitive "RAID0" clears the
        // no-single-point-of-failure flag; any other string, such as "RAID5(3D+1P)", sets it.
        if ( cag.getRaidLevel().compareTo( "UNKNOWN" ) == 0 || cag.getRaidLevel().equalsIgnoreCase( "RAID0" ) )
        {
            raid1Plus = false;
        }
        final String rl = cag.getRaidLevel();

        mNoSinglePointOfFailure = raid1Plus;
        mChassis = cag.getChassis();
        mArrayGroup = cag.getArrayGroup();
        mImported = cag.isExternalVol();
        mSystemName = systemName;

        UnsignedInteger16 data = new UnsignedInteger16( ProviderLibs.getDataRedudancy( rl ) );
        mDataRedunMax = data;
        mDataRedunMin = data;
        mDataRedun = data;

        UnsignedInteger16 pkg = new UnsignedInteger16( ProviderLibs.getPackageRedudancy( rl ) );
        mPkgRedunMax = pkg;
        mPkgRedunMin = pkg;
        mPkgRedun = pkg;

        // The stripe length is always non-null on this path, which getRaidLevel below depends on
        // when the package redundancy matches one of its two cases.
        mExtentStripLength = new UnsignedInteger16( ProviderLibs.getExtentStripeLen( rl ) );
        mParityLayout = ProviderLibs.getParityLayout( rl );
        mOpenVolume = cag.isContainedDNsOpenVolume();

        // The RAID name is derived, not copied from the group, so this step must stay after the
        // redundancy and stripe-length fields are set. mRaidLevel is still null here, so
        // getRaidLevel reads those fields and may overwrite mExtentStripLength. Imported groups
        // skip derivation and report "UNKNOWN".
        if ( mImported )
        {
            mRaidLevel = "UNKNOWN";
        }
        else
        {
            mRaidLevel = getRaidLevel();
        }
    }

    /**
     * Primodial contstructor to allow for primordial and prototype storage
     * capabilities.
     * @param pChassis
     * @param pArrayGroup
     * @param pNoSinglePointOfFailure
     * @param pDataRedunMax
     * @param pDataRedunMin
     * @param pDataRedunDefault
     * @param pPkgRedunMax
     * @param pPkgRedunMin
     * @param pPkgRedunDefault
     * @param pExtentStripLength
     * @param pParityLayout
     * @param pRaidLevel
     * @param pSystemName
     * @param pImported if the array group being used was imported from an
     *                  unknown sub system storage.
     * @param pPrimordial true indicates that these can be used for prototyping.
     */
    protected StorageCapabilitiesIMPL( final int pChassis, final int pArrayGroup,
                                       final boolean pNoSinglePointOfFailure,
                                       final UnsignedInteger16 pDataRedunMax,
                                       final UnsignedInteger16 pDataRedunMin,
                                       final UnsignedInteger16 pDataRedunDefault,
                                       final UnsignedInteger16 pPkgRedunMax,
                                       final UnsignedInteger16 pPkgRedunMin,
                                       final UnsignedInteger16 pPkgRedunDefault,
                                       final UnsignedInteger16 pExtentStripLength,
                                       final UnsignedInteger16 pParityLayout,
                                       final String pRaidLevel, final String pSystemName,
                                       final boolean pImported,
                                       final boolean pPrimordial )
    {
        this();

        mPrimordial = pPrimordial;
        // Primordial objects keep the -1 chassis and group from the base constructor whatever is
        // passed, so those arguments matter only for non-primordial objects.
        if ( pPrimordial == false )
        {
            mChassis = pChassis;
            mArrayGroup = pArrayGroup;
        }
        mImported = pImported;
        mSystemName = pSystemName;
        mNoSinglePointOfFailure = pNoSinglePointOfFailure;
        mDataRedunMax = pDataRedunMax;
        mDataRedunMin = pDataRedunMin;
        mDataRedun = pDataRedunDefault;
        mPkgRedunMax = pPkgRedunMax;
        mPkgRedunMin = pPkgRedunMin;
        mPkgRedun = pPkgRedunDefault;
        mExtentStripLength = pExtentStripLength;
        mParityLayout = pParityLayout;
        mRaidLevel = pRaidLevel;
        // Every object built through this constructor allows open volumes, whatever the other
        // arguments.
        mOpenVolume = true;
    }

    /**
     * Builds capabilities from a thin pool. The pool's RAID string must be non-null because
     * startsWith is called on it; any string starting with "RAID", including "RAID0", sets the
     * no-single-point-of-failure flag.
     */
    public StorageCapabilitiesIMPL( final ThinPool tp, final String systemName )
    {
        this();

        mThin = true;
        mAOUPool = tp.isAOUPool();
        mRaidLevel = tp.getRAIDLevel();
        mNoSinglePointOfFailure = mRaidLevel.startsWith( "RAID" );
        mChassis = -1;
        // The pool ID takes the array-group slot. With mThin set, getInstanceID emits
        // systemName.poolID, for example "SYS.7".
        mArrayGroup = tp.getPoolID();
        mSystemName = systemName;

        UnsignedInteger16 data = new UnsignedInteger16( ProviderLibs.getDataRedudancy( mRaidLevel ) );
        mDataRedunMax = data;
        mDataRedunMin = data;
        mDataRedun = data;

        data = new UnsignedInteger16( ProviderLibs.getPackageRedudancy( mRaidLevel ) );
        mPkgRedunMax = data;
        mPkgRedunMin = data;
        mPkgRedun = data;

        final int extStripeLen = ProviderLibs.getNumDisksInRaid( mRaidLevel );
        // A disk count of zero leaves the stripe length null rather than zero; the parity layout
        // is always null for pools.
        mExtentStripLength = ( ( 0 == extStripeLen ) ? null : new UnsignedInteger16( extStripeLen ) );
        mParityLayout = null;

        if ( mAOUPool == true )
        {
            /*
             * Thin Provisioned Pool may or MAY NOT be used to create open volumes.
             * All other functions allow this type of volume to be something
             * other than an open volume.
             */
            mOpenVolume = true;
        }
        else
        {
            mOpenVolume = true;
        }
    }

    /**
     * Builds a fresh object through the base constructor and copies each field into new value
     * objects. The data, package and delta fields are dereferenced without a null check, so they
     * must be set. The stripe length, parity layout and both strings may be null.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        final StorageCapabilitiesIMPL clone = new StorageCapabilitiesIMPL();

        clone.mAOUPool = Boolean.valueOf( mAOUPool );
        clone.mArrayGroup = Integer.valueOf( mArrayGroup );
        clone.mChassis = Integer.valueOf( mChassis );
        clone.mDataRedun = new UnsignedInteger16( mDataRedun.intValue() );
        clone.mDataRedunMax = new UnsignedInteger16( mDataRedunMax.intValue() );
        clone.mDataRedunMin = new UnsignedInteger16( mDataRedunMin.intValue() );
        clone.mDeltaRes = new UnsignedInteger16( mDeltaRes.intValue() );
        clone.mDeltaResMax = new UnsignedInteger16( mDeltaResMax.intValue() );
        clone.mDeltaResMin = new UnsignedInteger16( mDeltaResMin.intValue() );
        clone.mExtentStripLength =
                ( null == mExtentStripLength ? null : new UnsignedInteger16( mExtentStripLength.intValue() ) );
        clone.mImported = Boolean.valueOf( mImported );
        clone.mNoSinglePointOfFailure = Boolean.valueOf( mNoSinglePointOfFailure );
        clone.mOpenVolume = Boolean.valueOf( mOpenVolume );
        clone.mParityLayout = ( null == mParityLayout ? null : new UnsignedInteger16( mParityLayout.intValue() ) );
        clone.mPkgRedun = new UnsignedInteger16( mPkgRedun.intValue() );
        clone.mPkgRedunMax = new UnsignedInteger16( mPkgRedunMax.intValue() );
        clone.mPkgRedunMin = new UnsignedInteger16( mPkgRedunMin.intValue() );
        clone.mPrimordial = Boolean.valueOf( mPrimordial );
        clone.mRaidLevel = ( null == mRaidLevel ? null : new String( mRaidLevel ) );
        clone.mSystemName = ( null == mSystemName ? null : new String( mSystemName ) );
        clone.mThin = Boolean.valueOf( mThin );

        return clone;
    }

    /**
     * Compares every instance field. For the RAID level it calls other.getRaidLevel() instead of
     * reading other.mRaidLevel, so the other object's derived name is used. That call can log and
     * can reset the other object's stripe length. If it throws a WBEMException, the objects are
     * treated as unequal.
     */
    @Override
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }

        final StorageCapabilitiesIMPL other = (StorageCapabilitiesIMPL)obj;

        if ( mAOUPool != other.mAOUPool )
        {
            return false;
        }
        if ( mArrayGroup != other.mArrayGroup )
        {
            return false;
        }
        if ( mChassis != other.mChassis )
        {
            return false;
        }
        if ( mDataRedun == null )
        {
            if ( other.mDataRedun != null )
            {
                return false;
            }
        }
        else if ( !mDataRedun.equals( other.mDataRedun ) )
        {
            return false;
        }
        if ( mDataRedunMax == null )
        {
            if ( other.mDataRedunMax != null )
            {
                return false;
            }
        }
        else if ( !mDataRedunMax.equals( other.mDataRedunMax ) )
        {
            return false;
        }
        if ( mDataRedunMin == null )
        {
            if ( other.mDataRedunMin != null )
            {
                return false;
            }
        }
        else if ( !mDataRedunMin.equals( other.mDataRedunMin ) )
        {
            return false;
        }
        if ( mDeltaRes == null )
        {
            if ( other.mDeltaRes != null )
            {
                return false;
            }
        }
        else if ( !mDeltaRes.equals( other.mDeltaRes ) )
        {
            return false;
        }
        if ( mDeltaResMax == null )
        {
            if ( other.mDeltaResMax != null )
            {
                return false;
            }
        }
        else if ( !mDeltaResMax.equals( other.mDeltaResMax ) )
        {
            return false;
        }
        if ( mDeltaResMin == null )
        {
            if ( other.mDeltaResMin != null )
            {
                return false;
            }
        }
        else if ( !mDeltaResMin.equals( other.mDeltaResMin ) )
        {
            return false;
        }
        if ( mExtentStripLength == null )
        {
            if ( other.mExtentStripLength != null )
            {
                return false;
            }
        }
        else if ( !mExtentStripLength.equals( other.mExtentStripLength ) )
        {
            return false;
        }
        if ( mImported != other.mImported )
        {
            return false;
        }
        if ( mNoSinglePointOfFailure != other.mNoSinglePointOfFailure )
        {
            return false;
        }
        if ( mOpenVolume != other.mOpenVolume )
        {
            return false;
        }
        if ( mParityLayout == null )
        {
            if ( other.mParityLayout != null )
            {
                return false;
            }
        }
        else if ( !mParityLayout.equals( other.mParityLayout ) )
        {
            return false;
        }
        if ( mPkgRedun == null )
        {
            if ( other.mPkgRedun != null )
            {
                return false;
            }
        }
        else if ( !mPkgRedun.equals( other.mPkgRedun ) )
        {
            return false;
        }
        if ( mPkgRedunMax == null )
        {
            if ( other.mPkgRedunMax != null )
            {
                return false;
            }
        }
        else if ( !mPkgRedunMax.equals( other.mPkgRedunMax ) )
        {
            return false;
        }
        if ( mPkgRedunMin == null )
        {
            if ( other.mPkgRedunMin != null )
            {
                return false;
            }
        }
        else if ( !mPkgRedunMin.equals( other.mPkgRedunMin ) )
        {
            return false;
        }
        if ( mPrimordial != other.mPrimordial )
        {
            return false;
        }
        // When this side stores no RAID name, the other side must also store none; no derivation
        // happens in this direction.
        if ( mRaidLevel != null )
        {
            try
            {
                if ( !mRaidLevel.equals( other.getRaidLevel() ) )
                {
                    return false;
                }
            }
            catch ( WBEMException e )
            {
                Logger logger = Logger.getLogger( "com.elbelio.smis.logger.provider" );
                logger.log( Level.SEVERE, "exception getting raid level from " + other, e );
                return ( false );
            }
        }
        else if ( other.mRaidLevel != null )
        {
            return false;
        }
        if ( mSystemName == null )
        {
            if ( other.mSystemName != null )
            {
                return false;
            }
        }
        else if ( !mSystemName.equals( other.mSystemName ) )
        {
            return false;
        }
        if ( mThin != other.mThin )
        {
            return false;
        }

        return true;
    }

    /**
     * @return the mArrayGroup
     */
    public final int getArrayGroup()
    {
        return mArrayGroup;
    }

    /**
     * @return the mChassis
     */
    public final int getChassis()
    {
        return mChassis;
    }

    /**
     * @return the mDataRedun
     */
    public final UnsignedInteger16 getDataRedun()
    {
        return mDataRedun;
    }

    /**
     * @return the mDataRedunMax
     */
    public final UnsignedInteger16 getDataRedunMax()
    {
        return mDataRedunMax;
    }

    /**
     * @return the mDataRedunMin
     */
    public final UnsignedInteger16 getDataRedunMin()
    {
        return mDataRedunMin;
    }

    /**
     * In objects from the constructors, this getter and the two below return the same instance; in
     * clones they return separate but equal values.
     */
    public final UnsignedInteger16 getDeltaReservation()
    {
        return mDeltaRes;
    }

    public final UnsignedInteger16 getDeltaReservationMax()
    {
        return mDeltaResMax;
    }

    public final UnsignedInteger16 getDeltaReservationMin()
    {
        return mDeltaResMin;
    }

    public final UnsignedInteger16 getElementType()
    {
        // The RAID Group is an allocated Extent.
        return ProviderConstants.UINT16_FIVE;
    }

    /**
     * @return the mExtentStripLength
     */
    public final UnsignedInteger16 getExtentStripLength()
    {
        return mExtentStripLength;
    }

    /**
     * Builds systemName.chassis.group for an array group, systemName.group for a thin pool, and
     * systemName.Primordial or systemName.ImportedPrimordial for templates. For example, "SYS"
     * with chassis 1 and group 5 gives "SYS.1.5". A null system name throws NullPointerException.
     */
    public String getInstanceID()
    {
        if ( null == mSystemName )
        {
            throw new NullPointerException( "System name can not be null" );
        }

        final StringBuffer ret = new StringBuffer( mSystemName );
        ret.append( "." );
        if ( mPrimordial == false )
        {
            if ( mThin == false )
            {
                ret.append( mChassis );
                ret.append( "." );
            }
            ret.append( mArrayGroup );
        }
        else
        {
            if ( mImported == true )
            {
                ret.append( "Imported" );
            }
            ret.append( "Primordial" );
        }

        return ret.toString();
    }

    /**
     * @return the mParityLayout
     */
    public final UnsignedInteger16 getParityLayout()
    {
        return mParityLayout;
    }

    /**
     * @return the mPkgRedun
     */
    public final UnsignedInteger16 getPkgRedun()
    {
        return mPkgRedun;
    }

    /**
     * @return the mPkgRedunMax
     */
    public final UnsignedInteger16 getPkgRedunMax()
    {
        return mPkgRedunMax;
    }

    /**
     * @return the mPkgRedunMin
     */
    public final UnsignedInteger16 getPkgRedunMin()
    {
        return mPkgRedunMin;
    }

    /**
     * @return the RAID level
     * @throws WBEMException
     */
    public final String getRaidLevel() throws WBEMException
    {
        String ret;
        final Logger logger = Logger.getLogger( "com.elbelio.smis.logger.provider" );

        // Decides in this order: a stored name beginning with "RAID"; data redundancy equal to
        // UINT16_TWO; package redundancy equal to UINT16_ONE or UINT16_TWO, keyed by stripe
        // length; otherwise "UNKNOWN" with a warning. The stored mRaidLevel is never updated here.
        if ( ( null != mRaidLevel ) && ( mRaidLevel.startsWith( "RAID" ) == true ) )
        {
            ret = mRaidLevel;
        }
        else if ( ProviderConstants.UINT16_TWO.equals( getDataRedun() ) )
        {
            ret = "RAID 1(2D+2P)";
        }
        else if ( ProviderConstants.UINT16_ONE.equals( getPkgRedun() ) )
        {
            // The stripe length must be non-null here. For example, 5 gives "RAID5(4D+1P)". A
            // value of 6 is not mapped, so it is logged, mExtentStripLength is replaced by
            // UINT16_FOUR, and "RAID5(3D+1P)" is returned.
            switch ( getExtentStripLength().intValue() )
            {
                case 4:
                    ret = "RAID5(3D+1P)";
                    break;

                case 5:
                    ret = "RAID5(4D+1P)";
                    break;

                case 7:
                    ret = "RAID5(6D+1P)";
                    break;

                case 8:
                    ret = "RAID5(7D+1P)";
                    break;

                default:
                    logger.log( Level.SEVERE, "{0} is not supported for ExtentStripLength, defaulting to RAID5(3D+1P)",
                                getExtentStripLength() );
                    mExtentStripLength = ProviderConstants.UINT16_FOUR;
                    ret = "RAID5(3D+1P)";
            }
        }
        else if ( ProviderConstants.UINT16_TWO.equals( getPkgRedun() ) )
        {
            // Same scheme for double parity: 8, 14 and 16 map to names, and any other length is
            // logged and replaced by UINT16_EIGHT with "RAID6(6D+2P)".
            switch ( getExtentStripLength().intValue() )
            {
                case 8:
                    ret = "RAID6(6D+2P)";
                    break;

                case 14:
                    ret = "RAID6(12D+2P)";
                    break;

                case 16:
                    ret = "RAID6(14D+2P)";
                    break;

                default:
                    logger.log( Level.SEVERE, "{0} is not supported for ExtentStripLength, defaulting to RAID6(6D+2P)",
                                getExtentStripLength() );
                    mExtentStripLength = ProviderConstants.UINT16_EIGHT;
                    ret = "RAID6(6D+2P)";
            }
        }
        else
        {
            // The record's parameters are a line separator and this object, which formats through
            // toString and so getInstanceID. The stack-trace exception is attached only when FINE
            // is loggable, so the trace appears only at that level.
            LogRecord record = new LogRecord( Level.WARNING, "Unknown RAID level for:{0}{1}" );
            record.setParameters( new Object[] { System.lineSeparator(), this } );
            if ( logger.isLoggable( Level.FINE ) == true )
            {
                record.setThrown( new WBEMException( "used for stack trace only" ) );
            }

            logger.log( record );
            ret = "UNKNOWN";
        }

        return ret;
    }

    /**
     * Passes the system name to ProviderLibs.getSerialFromString, even when it is null, such as on
     * an object built with no name.
     */
    public final String getSerialNumber()
    {
        return ProviderLibs.getSerialFromString( mSystemName );
    }

    /**
     * Mixes the same fields that equals compares, using multiplier 31 and the Boolean.hashCode
     * constants 1231 and 1237; null object fields contribute 0.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( mAOUPool ? 1231 : 1237 );
        result = prime * result + mArrayGroup;
        result = prime * result + mChassis;
        result = prime * result + ( ( mDataRedun == null ) ? 0 : mDataRedun.hashCode() );
        result = prime * result + ( ( mDataRedunMax == null ) ? 0 : mDataRedunMax.hashCode() );
        result = prime * result + ( ( mDataRedunMin == null ) ? 0 : mDataRedunMin.hashCode() );
        result = prime * result + ( ( mDeltaRes == null ) ? 0 : mDeltaRes.hashCode() );
        result = prime * result + ( ( mDeltaResMax == null ) ? 0 : mDeltaResMax.hashCode() );
        result = prime * result + ( ( mDeltaResMin == null ) ? 0 : mDeltaResMin.hashCode() );
        result = prime * result + ( ( mExtentStripLength == null ) ? 0 : mExtentStripLength.hashCode() );
        result = prime * result + ( mImported ? 1231 : 1237 );
        result = prime * result + ( mNoSinglePointOfFailure ? 1231 : 1237 );
        result = prime * result + ( mOpenVolume ? 1231 : 1237 );
        result = prime * result + ( ( mParityLayout == null ) ? 0 : mParityLayout.hashCode() );
        result = prime * result + ( ( mPkgRedun == null ) ? 0 : mPkgRedun.hashCode() );
        result = prime * result + ( ( mPkgRedunMax == null ) ? 0 : mPkgRedunMax.hashCode() );
        result = prime * result + ( ( mPkgRedunMin == null ) ? 0 : mPkgRedunMin.hashCode() );
        result = prime * result + ( mPrimordial ? 1231 : 1237 );
        result = prime * result + ( ( mRaidLevel == null ) ? 0 : mRaidLevel.hashCode() );
        result = prime * result + ( ( mSystemName == null ) ? 0 : mSystemName.hashCode() );
        result = prime * result + ( mThin ? 1231 : 1237 );
        return result;
    }

    /**
     * @return the mNoSinglePointOfFailure
     */
    public final boolean isNoSinglePointOfFailure()
    {
        return mNoSinglePointOfFailure;
    }

    /**
     * @return the mOpenVolume
     */
    public final boolean isOpenVolume()
    {
        return mOpenVolume;
    }

    /**
     * Returns the instance ID, so it throws NullPointerException when the system name is null,
     * including when a log message formats this object.
     */
    @Override
    public final String toString()
    {
        return getInstanceID();
    }
}
