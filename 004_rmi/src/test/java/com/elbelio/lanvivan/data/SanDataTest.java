/*
 * Tests the data model against a small Pool definition parsed from JSON, covering typed reads and
 * writes, deep cloning and a JSON round trip. Each test builds fresh instances through pool(), so
 * no state passes between tests. Refusals are checked with assertRefused, which passes only when a
 * SanDataException is thrown.
 */
package com.elbelio.lanvivan.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.BitSet;

import org.junit.Test;

/**
 * The rules of the key-value data that the RMI server and its callers rest on: the definition
 * decides keys, types and initial values; copies are deep; JSON values follow the definition.
 */
public class SanDataTest {

    /**
     * Level starts at 5, Name has no value and so reads as null, and Drives is a list whose
     * entries each hold one int[] Id.
     */
    private static final String DEFINITION = "{\"id\": \"Pool\", \"members\": ["
            + "{\"key\": \"Level\", \"type\": \"int\", \"value\": 5},"
            + "{\"key\": \"Name\", \"type\": \"String\"},"
            + "{\"key\": \"Groups\", \"type\": \"BitSet\"},"
            + "{\"key\": \"Key\", \"type\": \"byte[]\"},"
            + "{\"key\": \"Drives\", \"type\": \"List\", \"members\": [{\"key\": \"Id\", \"type\": \"int[]\"}]}]}";

    private static SanData pool() throws SanDataException {
        return SanDataUtility.readDataFromJSON(new ByteArrayInputStream(DEFINITION.getBytes()), "Pool");
    }

    private interface Access {
        void run() throws Exception;
    }

    /**
     * fail throws AssertionError, which this catch does not take, so an access that succeeds fails
     * the test; any exception other than SanDataException also escapes.
     */
    private static void assertRefused(Access access) throws Exception {
        try {
            access.run();
            fail("not refused");
        } catch (SanDataException e) {
            // refused as the definition says
        }
    }

    @Test
    public void definitionDecidesKeysTypesAndInitialValues() throws Exception {
        SanData pool = pool();
        assertEquals("Pool", pool.id());
        assertEquals(5, pool.getInt("Level"));
        assertNull(pool.getString("Name"));
        // The three refusals test different rules: a wrong type for a defined key, a key the
        // definition lacks, and a getter of the wrong type.
        assertRefused(() -> pool.putString("Level", "five"));
        assertRefused(() -> pool.putInt("Size", 1));
        assertRefused(() -> pool.getLong("Level"));
        pool.putMember("Level", null);
        // Once the value is null, the int getter refuses instead of returning a default; an index
        // into a freshly made empty list is refused the same way.
        assertRefused(() -> pool.getInt("Level"));
        assertRefused(() -> pool.newList("Drives").getObj(0));
    }

    @Test
    public void cloneCopiesValuesDeeply() throws Exception {
        SanData pool = pool();
        pool.newList("Drives").addObj().putIntArray("Id", new int[] {0, 1});
        SanData copy = pool.clone();
        // Changing the copy's array element and its list length must leave pool untouched, which
        // holds only if both levels were copied.
        copy.getList("Drives").getObj(0).getIntArray("Id")[1] = 7;
        copy.getList("Drives").addObj();
        assertArrayEquals(new int[] {0, 1}, pool.getList("Drives").getObj(0).getIntArray("Id"));
        assertEquals(1, pool.getList("Drives").size());
    }

    @Test
    public void jsonValuesFollowTheDefinition() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SanData pool = pool();
        BitSet groups = new BitSet();
        groups.set(2);
        pool.putBitSet("Groups", groups);
        pool.putByteArray("Key", new byte[] {1, 2, -3});
        pool.newList("Drives").addObj().putIntArray("Id", new int[] {0, 3});
        SanData read = pool();
        // The values are written to JSON text, reparsed by Jackson and read into a second fresh
        // pool; the byte -3 checks that signed bytes survive.
        SanDataUtility.readValueFromJSON(mapper.readTree(SanDataUtility.writeValueToJSON(pool).toString()), read);
        assertEquals(groups, read.getBitSet("Groups"));
        assertArrayEquals(new byte[] {1, 2, -3}, read.getByteArray("Key"));
        assertArrayEquals(new int[] {0, 3}, read.getList("Drives").getObj(0).getIntArray("Id"));
        assertRefused(() -> SanDataUtility.readValueFromJSON(mapper.readTree("{\"Level\": \"high\"}"), pool()));
        assertRefused(() -> SanDataUtility.readValueFromJSON(mapper.readTree("{\"Size\": 1}"), pool()));
    }
}
