/*
 * Queues a batch of CPU-bound counting tasks on a Scheduler and measures how long they take to
 * drain. runScheduler adds the tasks and then blocks in waitForIdle. testScheduler wraps that call
 * between NanoStopWatch start and stop, so the printed time covers both queueing and execution.
 */
package com.galrodor.map.geomap.junit;

import com.galrodor.map.geomap.util.NanoStopWatch;
import com.galrodor.map.geomap.util.thread.Scheduler;

import junit.framework.TestCase;

public class CaseScheduler extends TestCase {

	public void runScheduler(Scheduler s, int task_num, long count) {
		for (int i = 0; i < task_num; i++) {
			// Names run from Task-1 to Task-N, so the console log shows which task starts and
			// finishes when.
			LongTask task = new LongTask("Task-" + (i + 1), count);
			s.addTask(task, null);
		}
		try {
			s.waitForIdle();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void testScheduler() {
		NanoStopWatch.start();
		Scheduler scheduler = new Scheduler("Scheduler", 10);
		runScheduler(scheduler, 50, 100000000);
		NanoStopWatch.stop("finished tasks");
	}
}
