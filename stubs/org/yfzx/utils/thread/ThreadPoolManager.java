// Stand-in for the outside utility library org.yfzx (no registry serves it): runs at most
// MAX_RUNNING tasks at once; the others wait until a running one completes.
package org.yfzx.utils.thread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
	private static final int MAX_RUNNING = 4;
	private static final ThreadPoolManager instance = new ThreadPoolManager();

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final List<SimpleTask> running = new ArrayList<SimpleTask>();
	private final LinkedList<SimpleTask> waiting = new LinkedList<SimpleTask>();

	public static ThreadPoolManager getInstance() {
		return instance;
	}

	public synchronized void addTask(SimpleTask task) {
		if (running.size() < MAX_RUNNING) {
			running.add(task);
			executor.execute(task);
		} else {
			waiting.add(task);
		}
	}

	/** Frees the task's place for the next waiting task, or drops the task if it still waits. */
	public synchronized void complete(SimpleTask task) {
		if (running.remove(task)) {
			if (!waiting.isEmpty())
				addTask(waiting.removeFirst());
		} else {
			waiting.remove(task);
		}
	}
}
