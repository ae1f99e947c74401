package com.dortedex.scoutplus;

import java.util.LinkedList;

/**
 * WriteQueue
 *
 * Android runs one outstanding GATT operation at a time. Operations are queued in order; each
 * completion callback calls issue() to start the next one, and flush() drops what is pending.
 */
public class WriteQueue {
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private boolean busy = false;

	// Runs the operation at once when none is outstanding, else queues it.
	public synchronized void queueRunnable(Runnable r) {
		if (busy) {
			queue.add(r);
		} else {
			busy = true;
			r.run();
		}
	}

	// The outstanding operation has completed: starts the next queued one, if any.
	public synchronized void issue() {
		Runnable r = queue.poll();
		busy = (r != null);
		if (r != null) r.run();
	}

	public synchronized void flush() {
		queue.clear();
		busy = false;
	}
}
