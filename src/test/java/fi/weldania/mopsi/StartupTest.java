/*
 * Boots the app through AppHarness and checks four things: the main menu it starts on, a wake-up
 * race in the thread pool, the status of a task whose work throws, and the update prompt for a
 * newer server version. The pool test reaches the pool's private queue and monitor by reflection.
 * It holds those two locks from a helper thread and from the test thread to step the workers
 * through a fixed order of states. The helper all() checks those states through the JVM's thread
 * management bean, which reports each thread's state and the lock it waits or blocks on.
 */
package fi.weldania.mopsi;

import static fi.weldania.mopsi.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.List;

import org.junit.Test;

import fi.weldania.mopsi.connection.threads.AbstractMopsiThread;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.ui.ModalAlert;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.ui.screens.MainMenuListScreen;
import fi.weldania.mopsi.util.ThreadPool;

public class StartupTest {

	@Test
	public void startsToTheMainMenu() {
		AppHarness.start();
		List menu = (List) AppHarness.waitForScreen(MainMenuListScreen.class, 15000);
		assertEquals("MobSE 2.4.1", menu.getTitle());
		// The labels are joined with '|' so that a failed assertion prints every row of the menu.
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < menu.size(); i++) {
			rows.append(menu.getString(i)).append('|');
		}
		String labels = rows.toString();
		// indexOf on the joined text only checks that a label is present somewhere, so row order
		// is not tested.
		assertTrue(labels, labels.indexOf("MOPSI Services") >= 0);
		assertTrue(labels, labels.indexOf("Data Collection") >= 0);
		assertTrue(labels, labels.indexOf("Settings") >= 0);
		assertTrue(labels, labels.indexOf("About") >= 0);
		assertTrue(labels, labels.indexOf("Login") >= 0);
	}

	/**
	 * The pool: a task queued after every worker found the queue empty, but before they began to
	 * wait, still runs. The workers are held at that point by the queue's and the monitor's locks.
	 */
	@Test
	public void aTaskQueuedAsTheWorkersGoIdleRuns() throws Exception {
		AppHarness.start();
		final Object heap = field(ThreadPool.getInstance(), "taskQueue");
		final Object monitor = field(ThreadPool.getInstance(), "monitor");
		final ArrayList<Thread> workers = new ArrayList<Thread>();
		// Workers are found by their thread name prefix; the list is taken once, so it only holds
		// workers alive at this point.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("PooledThread-")) {
				workers.add(t);
			}
		}
		// Every worker waiting on the monitor means every worker is idle with an empty queue.
		AppHarness.waitFor(() -> all(workers, Thread.State.WAITING, monitor), 15000);
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		new Thread() {
			public void run() {
				synchronized (heap) {
					held.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
					}
				}
			}
		}.start();
		// The helper must own the queue's lock before the workers are woken, or they could check
		// the queue and go back to waiting too soon.
		held.await();
		synchronized (monitor) {
			monitor.notifyAll();
		}
		AppHarness.waitFor(() -> all(workers, Thread.State.BLOCKED, heap), 5000); // about to look
		final boolean[] ran = new boolean[1];
		// The test takes the monitor before letting go of the queue, so workers that find the
		// queue empty block on the monitor instead of reaching their wait.
		synchronized (monitor) {
			release.countDown();
			AppHarness.waitFor(() -> all(workers, Thread.State.BLOCKED, monitor), 5000); // found none
			ThreadPool.getInstance().addTask(new AbstractMopsiThread() {
				public boolean execute() {
					ran[0] = true;
					return true;
				}
			});
		}
		// Either a worker runs the task or all of them wait again with it queued.
		AppHarness.waitFor(() -> ran[0] || all(workers, Thread.State.WAITING, monitor), 5000);
		assertTrue(ran[0]);
	}

	/** A task whose work throws ends as a failure, not as a success. */
	@Test
	public void aTaskThatThrowsFails() {
		AbstractMopsiThread task = new AbstractMopsiThread() {
			public boolean execute() {
				throw new IllegalStateException("no answer");
			}
		};
		// run() is called on the test thread, not through the pool, so the status is final when it
		// is read.
		task.run();
		assertEquals(AbstractMopsiThread.RETURN_FAILURE, task.getStatus());
	}

	/** A server version that is newer by number ("2.10" after the phone's 2.4.1) offers the update. */
	@Test
	public void aNewerVersionByNumberIsOffered() throws Exception {
		AppHarness.startServer();
		AppHarness.start();
		// The stub server's version is a static field reached by name and reflection; the old
		// value is kept so the finally block can put it back.
		java.lang.reflect.Field version = Class.forName("server.StubServer").getDeclaredField("version");
		version.setAccessible(true);
		Object was = version.get(null);
		version.set(null, "2.10");
		try {
			Controller.getInstance().getDataController().checkVersion();
			ModalAlert alert = (ModalAlert) AppHarness.waitForScreen(ModalAlert.class, 15000);
			assertEquals("Attention", alert.getTitle());
			// Answering NO dismisses the prompt so the next test does not start with an alert on
			// screen.
			alert.commandAction(ModalAlert.NO, alert);
		} finally {
			version.set(null, was);
			// The new-version flag is cleared too, so no later test in this JVM sees an update
			// pending.
			ScreenFactory.getInstance().setNewVersion(false);
		}
	}

	/**
	 * True when every thread is in the given state on the given lock; an empty list gives true.
	 */
	static boolean all(java.util.List<Thread> threads, Thread.State state, Object lock) {
		for (Thread t : threads) {
			ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
			// LockInfo names a lock only by its identity hash code, so the code compares that with
			// System.identityHashCode of the object.
			if (info.getThreadState() != state || info.getLockInfo() == null
					|| info.getLockInfo().getIdentityHashCode() != System.identityHashCode(lock)) {
				return false;
			}
		}
		return true;
	}
}
