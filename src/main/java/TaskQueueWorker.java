import java.util.Vector;

/**
 * Runs queued task ids one at a time on its own thread, head first, removing a task only once it
 * has been handled.
 */
public final class TaskQueueWorker implements Runnable {
    private volatile boolean running = false;
    private volatile Vector queue = new Vector(5);
    private GameCore owner;

    public TaskQueueWorker(GameCore owner) {
        this.owner = owner;
    }

    /**
     * The running flag keeps repeated calls from starting a second worker thread.
     */
    public final void start() {
        if(!this.running) {
            this.running = true;
            (new Thread(this)).start();
        }
    }

    /**
     * Adds a task id at the tail; after stop the queue is gone and the id is dropped.
     */
    public final void enqueue(int taskId) {
        Vector pending = this.queue;
        if(pending != null) {
            synchronized(pending) {
                pending.addElement(new Integer(taskId));
            }
        }
    }

    public final void stop() {
        // The current task is finished before the flag drops, and clearing the queue makes any
        // later loop pass exit.
        GameCore.stopTrack(GameCore.currentPlayer, true);
        this.running = false;
        this.queue = null;
    }

    public final void run() {
        while(this.running) {
            Vector pending = this.queue;
            if(pending == null) {
                break;
            }
            // Holding the queue lock across processing and sleep blocks other code that locks the
            // queue for the whole time.
            synchronized(pending) {
                if(pending.size() == 0) {
                    Thread.yield();
                } else {
                    try {
                        int taskId = ((Integer)this.queue.firstElement()).intValue();
                        // only ids below 19 are processed; a rejected task is retried after a short pause
                        if(taskId < 19) {
                            boolean handled = true;

                            try {
                                // An IllegalStateException leaves handled true, so the task is
                                // dropped rather than retried.
                                handled = GameCore.playTrack(taskId);
                            } catch (IllegalStateException e) {
                                ;
                            }

                            // A task that returns false stays at the head and blocks every later
                            // task until it succeeds.
                            if(handled) {
                                this.queue.removeElementAt(0);
                            } else {
                                try {
                                    Thread.sleep(450L);
                                } catch (Exception e) {
                                    ;
                                }
                            }
                        }
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            Thread.yield();
        }

        if(this.queue != null) {
            this.queue.removeAllElements();
        }
        this.queue = null;
        this.owner = null;
    }
}
