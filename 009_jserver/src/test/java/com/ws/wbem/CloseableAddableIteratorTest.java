/*
 * Checks how CloseableAddableIterator behaves between a producer and a reader: hasNext blocks
 * while another thread is still adding, and a recorded failure ends the elements and can still be
 * read afterwards.
 */
package com.ws.wbem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.wbem.WBEMException;

import org.junit.Test;

public class CloseableAddableIteratorTest {

	/**
	 * The timeout makes a reader that never sees done fail the test instead of hanging it.
	 */
	@Test(timeout = 10000)
	public void readerWaitsForTheProducerUntilDone() throws Exception {
		final CloseableAddableIterator<Integer> iter = new CloseableAddableIterator<Integer>();
		Thread producer = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				iter.add(i);
			}
			iter.done();
		});
		producer.start();
		List<Integer> read = new ArrayList<Integer>();
		while (iter.hasNext()) {
			read.add(iter.next());
		}
		assertEquals(100, read.size());
		assertEquals(Integer.valueOf(99), read.get(99));
		producer.join();
	}

	@Test(timeout = 10000)
	public void failureEndsTheElements() {
		CloseableAddableIterator<String> iter = new CloseableAddableIterator<String>();
		iter.add("a");
		WBEMException e = new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, "gone");
		iter.setException(e);
		iter.close();
		iter.add("b");
		// The earlier "a" is expected to be gone as well: after the failure and close, nothing
		// queued before or added later is returned.
		assertFalse(iter.hasNext());
		assertSame(e, iter.getWBEMException());
	}
}
