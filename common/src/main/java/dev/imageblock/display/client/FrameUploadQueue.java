/*
 * Holds one pending upload per owner, in arrival order, and ignores a later offer for an owner
 * that is still queued. drain runs uploads until the time slice passes, but always runs at least
 * one when any are queued.
 */
package dev.imageblock.display.client;

import java.util.LinkedHashMap;

final class FrameUploadQueue {
	private final LinkedHashMap<Object, Runnable> pending = new LinkedHashMap<>();

	void offer(Object owner, Runnable upload) {
		pending.putIfAbsent(owner, upload);
	}

	int size() {
		return pending.size();
	}

	int drain(long nanos) {
		if (nanos < 1) throw new IllegalArgumentException("Positive upload time slice required");
		long start = System.nanoTime();
		int count = 0;
		while (!pending.isEmpty() && (count == 0 || System.nanoTime() - start < nanos)) {
			var next = pending.entrySet().iterator().next();
			// Removing the entry before running it lets the upload queue a new one for the same
			// owner.
			pending.remove(next.getKey());
			next.getValue().run();
			count++;
		}
		return count;
	}

	void clear() {
		pending.clear();
	}
}
