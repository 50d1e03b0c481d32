package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class processes a queue of tasks on a single worker thread.
 * It is a singleton, so only one worker thread is created.
 */
public final class TaskScheduler extends Thread {
    private boolean running = true;
    private Vector queue;
    private Vector activeTasks;
    private Vector retryQueue;

    private static TaskScheduler instance = null;
    private Screen currentTask;
    private LogViewer log = LogViewer.getDefault();

    private TaskScheduler() {
        queue = new Vector();
        activeTasks = new Vector();
        retryQueue = new Vector();
    }

    /**
     * Gets instance of the tasks scheduler
     */
    public static synchronized TaskScheduler getInstance() {
        // Synchronized, so only one worker thread is ever started.
        if (instance == null) {
            instance = new TaskScheduler();
            instance.start();
        }
        return instance;
    }

    /**
     * Applications adds a task to the scheduler queue.
     * @param task Task to add
     */
    public final void schedule(Screen task) {
        synchronized (queue) {
            // A task already queued is not added twice, but waiting threads are still notified.
            if (!queue.contains(task))
                queue.addElement(task);

            queue.notifyAll();
        }

        log.debug("[Scheduler] Added " + task + " to the scheduler queue, " +
                 "token=" + task.getModel().first + " Queue size " + queue.size() + " Current:" + currentTask);
    }

    // Thread accessors
    private boolean isRunning() {
        // running is read under the queue lock, the same lock shutdown writes under, so the worker
        // sees the change.
        synchronized (this.queue) {
            return this.running;
        }
    }

    /**
     * Asks this scheduler to shutdown and
     * abandon any queued tasks.
     */
    public final void shutdown() {
        synchronized (this.queue) {
            this.running = false;
            // This wakes the worker if it is waiting for an empty queue.
            queue.notifyAll();
        }
    }

    /**
     * Task scheduler thread implementation
     */
    public final void run() {
        // As long as we're supposed to be running
        while (isRunning()) {
            Screen task = null;

            // Keep processing tasks as long as we're supposed to be running and
            // unless we've processed them all
            while (isRunning() && (task = nextTask()) != null) {
                ValueHolder model = task.getModel();

                // only tasks that are not canceled and still in their initial state run
                if (model.getValue() == 3) continue;
                if (model.getValue() != 0) continue;

                try {
                    log.info("[Scheduler] Executing task " + task + " token:" + (model != null ? model.first : null));
                    // The task is listed as active before onShow, so takeTask and findActiveTask
                    // can see it while it runs.
                    synchronized (this.activeTasks) {
                        activeTasks.addElement(task);
                    }

                    task.onShow();
                    log.debug("[Scheduler] Task " + task + " token:" + (model != null ? model.first : null) +
                             " execution success");
                } catch (OutOfMemoryError memoryError) {
                	// Out of memory stores the error on the task and shows a popup, without
                	// logging it.
                	task.setData(ServiceException.wrap(memoryError));
                    /* Notify users */
                    String errMessage = Strings.get("notEnoughMemory");
                    Dialog msgBox = new Dialog(errMessage, 1024);
                    CommandCanvas.pushPopup(msgBox);
                } catch (Throwable throwable) {
                    log.error("[Scheduler] Task " + task + " token:" + (model != null ? model.first : null) +
                             " execution failed ", throwable);
                    task.setData(ServiceException.wrap(throwable));
                } finally {
                    this.currentTask = null;
                    // A task whose value is 2 stays in activeTasks after running, so takeTask can
                    // collect it later; all others are removed here.
                    if (model.getValue() != 2) {
                        log.debug("[Scheduler] Task " + task + " token:" + (model != null ? model.first : null) +
                                " DONE, removing from response vector.");
                        synchronized (activeTasks) {
                            activeTasks.removeElement(task);
                        }
                        Runtime.getRuntime().gc();
                    }
                }
            }

            log.trace("[Scheduler] No more tasks");

            // If we finished processing tasks but we're still supposed to
            // be running, wait for something to be added to the queue
            synchronized (this.queue) {
                // The loop re-checks after each wakeup; an interrupt breaks out, and the outer
                // loop then re-checks running.
                while (this.queue.size() == 0 && this.running) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }

        log.info("[Scheduler] Worker thread shutdown.");
    }

    // Removes and returns top level task, or null if empty.
    private Screen nextTask() {
        synchronized (this.queue) {
            if (this.queue.size() > 0) {
                Screen task = (Screen)this.queue.firstElement();
                this.queue.removeElementAt(0);
                // currentTask is set under the queue lock and cleared in the finally block after
                // the task runs.
                this.currentTask = task;
                return task;
            } else {
                return null;
            }
        }
    }

    /**
     * Removes the task with the passed in token from the executed tasks.
     * It does not try to interrupt a task in process.
     *
     * @param token Screen token
     * @return the removed task, or null if none was found
     */
    public final Screen takeTask(Object token) {
        Screen task;

        if (token != null) {
            synchronized (activeTasks) {
                ValueHolder model;

                for (Enumeration e = activeTasks.elements(); e.hasMoreElements();) {
                    task = (Screen) e.nextElement();
                    // Tokens are compared with equals, and only the first match is removed.
                    if ((model = task.getModel()) != null && model.first.equals(token)) {
                        log.trace("[Scheduler] Removing completed task " + task);
                        activeTasks.removeElement(task);
                        return task;
                    }
                }
            }
        }

        log.debug("[Scheduler] couldn't find with token:" + token);
        return null;
    }

    /**
     * Called by applications to cancel task.
     * Searches for the task in both the executed tasks and the queue.
     *
     * @param token Token to cancel
     */
    public final void cancelTask(Object token) {
        if (token == null) return;

        Screen active;

        if ((active = takeTask(token)) == null) {
            synchronized (queue) {
                for (Enumeration e = queue.elements(); e.hasMoreElements();) {
                    active = (Screen)e.nextElement();

                    if (active.getModel().first.equals(token)) {
                        // A queued task is removed only if its value is already 3; otherwise it
                        // stays queued and nothing is reported as removed.
                        if (active.getModel().getValue() != 3) {
                            log.warn("[Scheduler] Task was not set as canceled " + active);
                            active = null;
                        } else {
                            // Remove pending task from the queue
                            queue.removeElement(active);
                        }

                        break;
                    }
                }
            }

            log.debug("[Scheduler] " + (active == null ? "None task to remove found with token " + (token) : "Removed canceled task " + active + " with token " + token));
        }
    }

    /**
     * Finds an executed task by its token
     * @param token Token to check
     */
    public final Screen findActiveTask(Object token) {
        Screen task;
        synchronized (activeTasks) {
            for (Enumeration e = activeTasks.elements(); e.hasMoreElements();) {
                task = (Screen)e.nextElement();

                // This matches the token by reference, not with equals.
                if (task.getModel() != null && task.getModel().first == token)
                    return task;
            }
        }

        return null;
    }

    /**
     * Some task may need to be retried, in case of error.
     * They are stored in the retry queue.
     *
     * @param task Task to retry
     */
    public final void scheduleRetry(Screen task) {
        log.debug("[Scheduler] Adding for retry " + task);

        if (this.retryQueue == null)
            this.retryQueue = new Vector();

        if (!this.retryQueue.contains(task))
            this.retryQueue.addElement(task);
    }

    /**
     * Sends the retry tasks of the given account, or of all accounts for 0,
     * to the main queue.
     *
     * @param acctId Account id
     */
    public final void sendRetries(int acctId) {
        log.debug("[Scheduler] Sending retries for account " + acctId);

        Screen acctTask = null;
        for (int i = 0; i < retryQueue.size(); i ++) {
        	acctTask = (Screen)this.retryQueue.elementAt(i);
            // An acctId of 0 matches every retry task.
            if (acctId == 0 || acctTask.getCount() == acctId) {
            	// schedule ignores a task that is already queued.
            	schedule(acctTask);

                // Remove account from the retry list
                this.retryQueue.removeElementAt(i);
                // Steps back because the removal shifted the later elements left.
                i --;
            }
        }

        log.trace("[Scheduler] " + this.retryQueue.size() + " retries pending");
    }
}
