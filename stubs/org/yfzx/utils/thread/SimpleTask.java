// Stand-in for the outside utility library org.yfzx (no registry serves it): a task for ThreadPoolManager.
package org.yfzx.utils.thread;

public abstract class SimpleTask implements Runnable {
	/** Gives up the task's place in the pool: a task still waiting never runs. */
	public void cancel() {
		ThreadPoolManager.getInstance().complete(this);
	}
}
