import java.util.Vector;

public final class TaskQueue implements Runnable {

	private boolean running = false;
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

	public final void start2() {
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
		while (running) {
			int task;
			boolean done = false;
			synchronized (queue) {
				if (queue.size() == 0) {
					Thread.yield();
				} else {
					try {
						// Only ids below 19 are run; any other id stays at the head and blocks the
						// queue.
						if ((task = ((Integer) queue.firstElement()).intValue()) < 19) {
							done = true;
							try {
								done = GameCore.playTrack(task);
							} catch (IllegalStateException e) {
							}
							// Keep the task queued and retry later if it could not run yet
							if (done) {
								queue.removeElementAt(0);
							} else {
								try {
									// Sleeping while holding the queue lock also blocks enqueue
									// for that time.
									Thread.sleep(450);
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
		// Fails if stop has already cleared queue; the exception ends this thread.
		queue.removeAllElements();
		queue = null;
		game = null;
	}
}
