/*
 * Checks that ReferenceInfo.addReference fills whichever end of the pair is null with the found
 * path and passes the result to the ReferenceInterface it was built with. The anonymous interface
 * only records each ReferenceInfo handed to AddReference, so added holds one entry per
 * addReference call, in call order.
 */
package com.elbelio.smi.common;

import static org.junit.Assert.assertSame;

import com.elbelio.smi.instrumentation.ReferenceInterface;

import java.util.ArrayList;
import java.util.List;

import javax.cim.CIMObjectPath;

import org.junit.Test;

/**
 * A reference enumeration's found path takes the end that the association does not know yet.
 */
public class ReferenceInfoTest {

	@Test
	public void foundPathTakesTheMissingEnd() {
		final List<ReferenceInfo> added = new ArrayList<ReferenceInfo>();
		ReferenceInterface assoc = new ReferenceInterface() {
			public void AddReference(CustomCloseableIterator<?> iter, CIMObjectPath op, ReferenceInfo refInfo) {
				added.add(refInfo);
			}

			public void refEnumerate(CustomCloseableIterator<?> iter, CIMObjectPath assocName, CIMObjectPath objectName,
					String role, String[] propertyList, String filterQueryLanguage, String filterQuery,
					boolean continueOnError, boolean isObjectPath) {
			}
		};
		CIMObjectPath known = new CIMObjectPath("root/hitachi/smis:HITACHI_StorageSystem.Name=\"s\"");
		CIMObjectPath found = new CIMObjectPath("root/hitachi/smis:HITACHI_StorageVolume.DeviceID=\"1\"");
		// When the known path is the first reference, the found path becomes the second.
		new ReferenceInfo(known, null, "GroupComponent", "PartComponent", null, true, assoc).addReference(null, found);
		// When the known path is the second reference, the found path becomes the first, so the
		// pair keeps the order it was given in.
		new ReferenceInfo(null, known, "GroupComponent", "PartComponent", null, true, assoc).addReference(null, found);
		// assertSame proves that the very path objects are stored, not equal ones.
		assertSame(known, added.get(0).getReference1());
		assertSame(found, added.get(0).getReference2());
		assertSame(found, added.get(1).getReference1());
		assertSame(known, added.get(1).getReference2());
	}
}
