import java.util.Vector;

public final class TaskQueue implements Runnable {

	private volatile boolean running = false;
	private Vector queue;
	private GameCore game;

	public TaskQueue(GameCore g) {
		this.queue = new Vector(5);
		this.game = g;
	}

	/**
	 * Takes a task only when the queue is empty; a request made while one is pending is dropped.
	 */
	public final void enqueue(int task) {
		synchronized (queue) {
			if (queue.size() == 0) {
				queue.addElement(new Integer(task));
			}
		}
	}

	public final void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/**
	 * Drops the queued tasks.
	 */
	public final void clear() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}

	public final void stop() {
		GameCore.stopTrack(GameCore.currentPlayer, true);
		running = false;
		queue = null;
	}

	public final void run() {
		final Vector q = queue;
		while (running) {
			int task;
			boolean done = false;
			synchronized (q) {
				if (q.size() == 0) {
					Thread.yield();
				} else {
					try {
						// Only ids below 19 are run; any other id stays at the head and blocks the
						// queue.
						if ((task = ((Integer) q.firstElement()).intValue()) < 19) {
							done = true;
							try {
								done = GameCore.playTrack(task);
							} catch (IllegalStateException e) {
							}
							// Keep the task queued and retry later if it could not run yet
							if (done) {
								q.removeElementAt(0);
							} else {
								try {
									// Waiting on the queue releases its lock, so enqueue is not
									// blocked for that time.
									q.wait(450);
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
			Thread.yield();
		}
		// Works on the reference taken at start, since stop may have already cleared queue.
		if (q != null) {
			q.removeAllElements();
		}
		queue = null;
		game = null;
	}
}
