/*
 * Tests how the job engine batches and fails jobs, using NamedJob instances whose coalesced
 * request only records names. runTogether first submits a gate job whose request blocks on a
 * latch, so the jobs submitted next queue behind it; releasing the latch lets the engine hand them
 * to executeJob as one list. REQUESTS and gate are static and are reset by each runTogether call,
 * so the tests must not run in parallel.
 */
package com.elbelio.smi.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elbelio.smi.common.ProviderLibs;
import com.ws.wbem.provider.jobservice.CIM_ConcreteJob;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

import org.junit.Test;

/**
 * The job engine's rules, with jobs that need no array: jobs of a kind that wait together run as
 * one request; a child the request refuses fails alone; a request that fails fails every child.
 */
public class JobEngineTest {

	private static final CIMObjectPath SERVICE = new CIMObjectPath("root/hitachi/smis:HITACHI_StorageConfigurationService.Name=\"1\"");

	/** Holds the engine, busy with a job of another kind, until the jobs of a test are all submitted. */
	private static CountDownLatch gate;

	/** The requests run, each as the list of its children's names. */
	private static final List<List<String>> REQUESTS = Collections.synchronizedList(new ArrayList<List<String>>());

	/** A job whose request names its children; the child named "refused" is refused, "broken" breaks the request. */
	private static class NamedJob extends AbstractJobImpl {
		NamedJob(String name) {
			// The action item carries the job's name, which executeJob reads back to decide how
			// the job behaves.
			super("1", "Named", "admin", "127.0.0.1", SERVICE, "HITACHI_AffectedJobElementStorageVolume", "HITACHI_StorageCSOwningJobElement",
					name);
		}

		@Override
		protected Coalescable getCoalescableObject() {
			return new Coalescable() {
				@Override
				protected void executeJob(List<AbstractJobImpl> jobs) throws WBEMException {
					// await's result is ignored, so after ten seconds the gate request goes on
					// even if the latch was never released.
					if ("gate".equals(jobs.get(0).getActionItem())) {
						try {
							gate.await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							throw new WBEMException(e.toString());
						}
					}
					// The batch is registered and its concrete job is made before the gate
					// returns, so the gate's own request never reaches REQUESTS.
					setAbstractJobImpls(jobs);
					createConcreteJobFromAbstractJobs();
					if ("gate".equals(jobs.get(0).getActionItem())) {
						return;
					}
					// The server job is marked started before the children are walked, so the
					// failures below happen after it has started.
					markServerJobStarted(0);
					List<String> names = new ArrayList<String>();
					for (AbstractJobImpl job : jobs) {
						names.add((String) job.getActionItem());
						// A broken child throws before REQUESTS.add and markServerJobDone, so that
						// request leaves no entry. A refused child only gets an error, and the
						// loop goes on to the next child.
						if ("broken".equals(job.getActionItem())) {
							throw new WBEMException("the array broke");
						} else if ("refused".equals(job.getActionItem())) {
							job.setError(new Throwable("refused: 6012"));
						}
					}
					REQUESTS.add(names);
					markServerJobDone();
				}
			};
		}
	}

	private static CIM_ConcreteJob[] runTogether(String... names) throws Exception {
		// A fresh latch and an empty REQUESTS on every call keep tests that run one after another
		// apart.
		gate = new CountDownLatch(1);
		REQUESTS.clear();
		// The empty anonymous subclass gives the gate job a class different from NamedJob's.
		new NamedJob("gate") {
		}.submitJob();
		CIM_ConcreteJob[] jobs = new CIM_ConcreteJob[names.length];
		for (int i = 0; i < names.length; i++) {
			jobs[i] = new NamedJob(names[i]).submitJob();
		}
		gate.countDown();
		for (CIM_ConcreteJob job : jobs) {
			try {
				// Failures raised by the wait are ignored here because each test asserts the job
				// states itself.
				ProviderLibs.waitForJob(job);
			} catch (WBEMException failed) {
				// checked by the test
			}
		}
		return jobs;
	}

	@Test
	public void jobsOfAKindRunAsOneRequestAndARefusedChildFailsAlone() throws Exception {
		CIM_ConcreteJob[] jobs = runTogether("a", "refused", "b");
		// One list holding all three names, in submission order, proves that a single request ran
		// them.
		assertEquals(Collections.singletonList(List.of("a", "refused", "b")), REQUESTS);
		assertEquals(CIM_ConcreteJob.JobState.Completed, jobs[0].getJobState());
		assertEquals(CIM_ConcreteJob.JobState.Exception, jobs[1].getJobState());
		assertEquals("refused: 6012", jobs[1].getErrorDescription());
		assertEquals(CIM_ConcreteJob.JobState.Completed, jobs[2].getJobState());
		assertEquals(new javax.cim.UnsignedInteger16(100), jobs[2].getCIMInstance(SERVICE).getPropertyValue("PercentComplete"));
		// The check is at least 3 rather than exactly 3 because jobs from earlier tests in the
		// class may still be kept.
		assertTrue(HitachiJobServiceObject.getJobs().size() >= 3);
	}

	@Test
	public void aRunningJobIsOK() {
		CIM_ConcreteJob job = new CIM_ConcreteJob("running", "CreateOrModifyElementFromStoragePool", "admin");
		// Once setRunning(10) has run, OperationalStatus must hold exactly the single value 2.
		job.setRunning(10);
		assertArrayEquals(new javax.cim.UnsignedInteger16[] { new javax.cim.UnsignedInteger16(2) },
				(Object[]) job.getCIMInstance(SERVICE).getPropertyValue("OperationalStatus"));
	}

	@Test
	public void aBrokenRequestFailsEveryChild() throws Exception {
		CIM_ConcreteJob[] jobs = runTogether("a", "broken");
		// REQUESTS stays empty because the broken child's throw skips the add.
		assertTrue(REQUESTS.isEmpty());
		for (CIM_ConcreteJob job : jobs) {
			assertEquals(CIM_ConcreteJob.JobState.Exception, job.getJobState());
			assertEquals("the array broke", job.getErrorDescription());
		}
	}

	@Test
	public void aFinishedJobIsDroppedAfterMinutesBeforeJobDeleted() throws Exception {
		CIM_ConcreteJob[] jobs = runTogether("old", "new");
		// The completion time is pushed back 61 minutes, one past the 60-minute default, so
		// getJobs must drop the first job and keep the second, which finished at the real time.
		Field completed = CIM_ConcreteJob.class.getDeclaredField("mCompletedMillis");
		completed.setAccessible(true);
		// MinutesBeforeJobDeleted is 60 when the provider's settings do not give it.
		completed.setLong(jobs[0], System.currentTimeMillis() - 61 * 60000L);
		List<String> kept = new ArrayList<String>();
		for (AbstractJobImpl job : HitachiJobServiceObject.getJobs()) {
			kept.add(job.getJobID());
		}
		assertTrue(kept.contains(jobs[1].getInstanceID()));
		assertTrue(!kept.contains(jobs[0].getInstanceID()));
	}
}
