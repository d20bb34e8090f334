/*
 * Publishes a fixed set of eight RAID disk-layout settings for each managed storage device, as CIM
 * instances, object paths or association references. enumerate finds the devices and, for each
 * device and each entry of raidLevels, hands the pair to generateObjectPath or generateInstance.
 * generateObjectPath builds the single InstanceID key by joining a fixed prefix, the device's
 * storage system name and the RAID level with dots. generateInstance turns the RAID level into
 * redundancy, parity and stripe-length values through a switch. getInstance works the other way:
 * it splits a client's InstanceID back into system name and RAID level, checks the name against
 * the device, and rebuilds the instance.
 */
package com.elbelio.smi.instrumentation;

import com.elbelio.smi.common.CustomCloseableIterator;
import com.elbelio.smi.common.ProviderConstants;
import com.elbelio.smi.common.ProviderLibs;
import com.elbelio.smi.common.RMIObjectMapping;
import com.elbelio.smi.common.ReferenceInfo;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;

import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger16;
import javax.wbem.WBEMConstants;
import javax.wbem.WBEMException;

/*
 * StorageSettingWithDiskLayoutOfPrimordialPool instrumentation. Used to specify the redundancy
 * and type of storage residing in a StoragePool.
 */
public class StorageSettingWithDiskLayoutOfPrimordialPoolInstrumentation extends BaseInstrumentation {

    /**
     * Order here sets the order of enumeration, and every entry needs a matching case in
     * generateInstance's switch or that call throws. No entry contains a dot, so each one stays a
     * single final segment of the dot-joined InstanceID.
     */
    private static String[] raidLevels =
        {"RAID1(2D+2P)", "RAID5(3D+1P)", "RAID5(4D+1P)", "RAID5(6D+1P)", "RAID5(7D+1P)", "RAID6(6D+2P)", "RAID6(12D+2P)", "RAID6(14D+2P)"};

    // enumerate
    @Override
    public void enumerate(final CustomCloseableIterator<?> iter, final CIMObjectPath op,
                          final String[] propertyList, final String filterQueryLanguage, final String filterQuery,
                          final boolean continueOnError, final boolean isObjectPath, final Hashtable<String, Object> expectedValues,
                          ReferenceInfo refInfo) throws WBEMException {

        // Every failure below goes to the iterator before it is rethrown: a WBEMException as it
        // is, and any other throwable wrapped as CIM_ERR_FAILED.
        try {

            // Get the system names to enumerate on.  We can use the InstanceID here.
            List<RMIObjectMapping> devices = ProviderLibs.getManagedDevices(op, "InstanceID", expectedValues, "InstanceID");

            // Validate the expected values, if there are any.
            if (null != expectedValues) {

                // If there is not just one system, throw an exception.
                if (1 != devices.size()) {
                    // When expected values are given, the result must come from exactly one
                    // device; zero or several devices abort the enumeration.
                    throw new WBEMException("Found " + devices.size() + " managed devices, expected 1: " + op);
                }

                // If the expected instance ID doesn't contain "Primordial", log it.
                String expVal = (String) expectedValues.get("InstanceID");
                // A missing or non-primordial expected InstanceID is only logged; enumeration
                // still goes on and returns all eight levels.
                if (null == expVal || !expVal.contains("Primordial")) {
                    mLogger.log(Level.SEVERE, "Invalid expected values:{0}{1}", new Object[]{System.lineSeparator(), expectedValues});
                }
            }

            // Add one setting per RAID level for each device.
            for (RMIObjectMapping device : devices) {
                // Each device yields one entry per RAID level, so two devices give 16 entries.
                for (String raidLvl : raidLevels) {
                    // refInfo takes precedence over isObjectPath; full instances are built only
                    // when neither applies.
                    if (null != refInfo) {
                        refInfo.addReference(iter, generateObjectPath(op, device, raidLvl));
                    } else if (isObjectPath) {
                        iter.add(generateObjectPath(op, device, raidLvl));
                    } else {
                        iter.add(generateInstance(op, propertyList, device, raidLvl));
                    }
                }
            }
        } catch (WBEMException we) {
            // iter may be null, and the exception is rethrown in either case.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } catch (Throwable th) {

            // Make a bad exception and close the iterator.
            WBEMException we = new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);

            // Set the exception and close out.
            if (null != iter) {
                iter.setException(we);
                iter.close();
            }
            throw we;
        } finally {
            // The finally block also runs after the catch blocks, so done is called only while the
            // iterator does not report itself closed.
            if (null != iter && !iter.isClosed()) {
                iter.done();
            }
        }
    }

    // generateInstance
    @Override
    public CIMInstance generateInstance(final CIMObjectPath op, final String[] propertyList, Object... o) throws Exception {

        // Generate an object path.
        CIMObjectPath retOP = generateObjectPath(op, o);

        // Get the raid level being setup.
        String raidLvl = (String) o[1];

        // Variables
        UnsignedInteger16 pkgRedun, dataRedun, parity, extentStripe;

        // Set the values.
        switch (raidLvl) {
            // RAID1 has no parity layout or stripe length, so those properties are published as
            // null.
            case "RAID1(2D+2P)":
                pkgRedun = ProviderConstants.UINT16_ONE;
                dataRedun = ProviderConstants.UINT16_TWO;
                parity = null;
                extentStripe = null;
                break;
            // For the striped levels the stripe length is the data plus parity disk count in the
            // name, so 3D+1P gives four.
            case "RAID5(3D+1P)":
                pkgRedun = ProviderConstants.UINT16_ONE;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = ProviderConstants.UINT16_FOUR;
                break;
            case "RAID5(4D+1P)":
                pkgRedun = ProviderConstants.UINT16_ONE;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = ProviderConstants.UINT16_FIVE;
                break;
            case "RAID5(6D+1P)":
                pkgRedun = ProviderConstants.UINT16_ONE;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = ProviderConstants.UINT16_SEVEN;
                break;
            case "RAID5(7D+1P)":
                pkgRedun = ProviderConstants.UINT16_ONE;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = ProviderConstants.UINT16_EIGHT;
                break;
            // The RAID6 levels use the TWO constant for package redundancy where the RAID1 and
            // RAID5 levels use ONE; data redundancy and parity stay the same as for RAID5.
            case "RAID6(6D+2P)":
                pkgRedun = ProviderConstants.UINT16_TWO;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = ProviderConstants.UINT16_EIGHT;
                break;
            case "RAID6(12D+2P)":
                pkgRedun = ProviderConstants.UINT16_TWO;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                // 12 data plus 2 parity disks gives a stripe length of 14; the next case gives 16
                // the same way.
                extentStripe = new UnsignedInteger16(14);
                break;
            case "RAID6(14D+2P)":
                pkgRedun = ProviderConstants.UINT16_TWO;
                dataRedun = ProviderConstants.UINT16_ONE;
                parity = ProviderConstants.UINT16_TWO;
                extentStripe = new UnsignedInteger16(16);
                break;
            // Any string outside the eight cases ends here, including an unmatched level taken
            // from an InstanceID in getInstance, which passes this exception on unchanged.
            default:
                throw new WBEMException(raidLvl + " is an unknown RAID level");
        }

        // Get the keys
        CIMProperty<?>[] keys = retOP.getKeys();

        // Create an array for the properties.
        CIMProperty<?>[] props = {
            keys[0],
            new CIMProperty("NoSinglePointOfFailure", CIMDataType.BOOLEAN_T, Boolean.valueOf(true), false),
            new CIMProperty("DataRedundancyMax", CIMDataType.UINT16_T, dataRedun, false),
            new CIMProperty("DataRedundancyMin", CIMDataType.UINT16_T, dataRedun, false),
            new CIMProperty("DataRedundancyGoal", CIMDataType.UINT16_T, dataRedun, false),
            new CIMProperty("PackageRedundancyMax", CIMDataType.UINT16_T, pkgRedun, false),
            new CIMProperty("PackageRedundancyMin", CIMDataType.UINT16_T, pkgRedun, false),
            new CIMProperty("PackageRedundancyGoal", CIMDataType.UINT16_T, pkgRedun, false),
            new CIMProperty("DeltaReservationMax", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
            new CIMProperty("DeltaReservationMin", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
            new CIMProperty("DeltaReservationGoal", CIMDataType.UINT8_T, ProviderConstants.UINT8_100, false),
            new CIMProperty("ChangeableType", CIMDataType.UINT16_T, ProviderConstants.UINT16_ZED, false),
            new CIMProperty("ExtentStripeLength", CIMDataType.UINT16_T, extentStripe, false),
            new CIMProperty("ExtentStripeLengthMax", CIMDataType.UINT16_T, extentStripe, false),
            new CIMProperty("ExtentStripeLengthMin", CIMDataType.UINT16_T, extentStripe, false),
            new CIMProperty("ParityLayout", CIMDataType.UINT16_T, parity, false),
            new CIMProperty("ElementName", CIMDataType.STRING_T, raidLvl, false),
            new CIMProperty("Caption", CIMDataType.STRING_T, raidLvl, false),
            new CIMProperty("Description", CIMDataType.STRING_T, raidLvl, false),
            new CIMProperty("DataOrganization", CIMDataType.UINT16_T, ProviderConstants.UINT16_TWO, false)};

        // Return an instance.
        return new CIMInstance(retOP, props).filterProperties(propertyList);
    }

    // generateObjectPath
    @Override
    public CIMObjectPath generateObjectPath(final CIMObjectPath op, Object... o) throws Exception {

        // Make sure we have everything we need.
        ProviderLibs.validateVARArgs(new Class[]{RMIObjectMapping.class, String.class},
                                     o, "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool");

        // Convert the parameters into needed values.
        RMIObjectMapping device = (RMIObjectMapping) o[0];
        // validateVARArgs is asked for exactly a device mapping followed by a RAID level string,
        // in that order.
        String raidLvl = (String) o[1];

        // Instance ID.
        StringBuffer instID = new StringBuffer("StorageSettingWithDiskLayoutOfPrimordialPool");
        // A device named SYS1 with level RAID5(4D+1P) gives
        // StorageSettingWithDiskLayoutOfPrimordialPool.SYS1.RAID5(4D+1P), which getInstance splits
        // apart again.
        instID.append(".");
        instID.append(device.getStorageSystemName());
        instID.append(".");
        instID.append(raidLvl);

        // Make keys.
        CIMProperty<?>[] keys = {new CIMProperty("InstanceID", CIMDataType.STRING_T, instID.toString(), true)};

        // Return an Object Path.
        return new CIMObjectPath(op.getScheme(), op.getHost(), op.getPort(), op.getNamespace(),
                                 "HITACHI_StorageSettingWithDiskLayoutOfPrimordialPool",
                                 keys, op.getXmlSchemaName());
    }

    // getInstance - Get an instance
    @Override
    public CIMInstance getInstance(CIMObjectPath op, String[] propertyList) throws WBEMException {

        // Get the ManagedDevice
        RMIObjectMapping device = ProviderLibs.getManagedDeviceFromObjectPath(op, "InstanceID", ".", 2);

        // The device lookup above is outside this try, so whatever it throws passes through
        // unwrapped; inside, any non-WBEM throwable becomes CIM_ERR_FAILED.
        try {

            // Get the Instance ID.
            String instID = (null != op.getKey("InstanceID")) ? (String) op.getKey("InstanceID").getValue() : null;

            // Throw exception if the InstanceID isn't present.
            if (null == instID) {
                // A path without an InstanceID key is reported as not found rather than failed.
                throw new WBEMException(WBEMConstants.CIM_ERR_NOT_FOUND, op.toString());
            }

            // Get the raid level out of the InstanceID.
            String raidLvl = ProviderLibs.getEndString(instID);

            // check system name
            String systemName = ProviderLibs.getAllButEndString(instID, ProviderConstants.ID_SEPERATOR_AS_CHAR);
            // Drops everything up to and including the first separator, leaving only the middle
            // segment, so Prefix.SYS1 becomes SYS1; with no separator, indexOf gives -1 and the
            // whole string is kept.
            systemName = systemName.substring(systemName.indexOf(ProviderConstants.ID_SEPERATOR_AS_CHAR) + 1);

            // The system name is compared without regard to case; a mismatch falls through to
            // CIM_ERR_NOT_FOUND.
            if (device.getStorageSystemName().equalsIgnoreCase(systemName)) {
                // The RAID level is not checked here; generateInstance's switch rejects unknown
                // levels.
                return generateInstance(op, propertyList, device, raidLvl);
            }
            throw new WBEMException(WBEMConstants.CIM_ERR_NOT_FOUND, op.toString());
        } catch (WBEMException we) {
            // Rethrown unchanged, so not-found and unknown-level errors keep their own codes
            // instead of being turned into CIM_ERR_FAILED.
            throw we;
        } catch (Throwable th) {

            // Throw an exception.
            throw new WBEMException(WBEMConstants.CIM_ERR_FAILED, th.toString(), null, th);
        }
    }
}
