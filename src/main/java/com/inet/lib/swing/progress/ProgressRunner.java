package com.inet.lib.swing.progress;

import com.inet.lib.core.LibBase;
import com.inet.lib.i18n.Msg;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * 
 * A {@link ProgressRunner} executes an{@link IProgressTask} and shows a
 * modal dialog until the work has been done or the user
 * cancels it. If the work takes longer than a specified delay,
 * the given dialog appears.
 * 
 */
public class ProgressRunner<V> implements IProgressChangeListener, ActionListener {

	/**
	 * Set by fetchWorkerResult and rethrown by call() after the dialog has closed.
	 */
	private InterruptedException interruptedException;
	private ExecutionException executionException;
	private final IProgressTask<V> task;
	private V result;

	private IProgressView progressView;
	private IProgressModel progressModel;
	private final Component parent;
	private boolean canceled;

	/**
	 * Milliseconds call() waits before showing the dialog. A task that is done by then never shows
	 * it.
	 */
	private static final long DELAY = 500;
	/**
	 * Interval in milliseconds at which the cancel timer checks the canceled flag.
	 */
	protected static final int CANCEL_CHECK_DELAY = 100;
	private Timer cancelTimer;
	private SwingWorker<V, Void> worker;

	/**
	 * Create a progress runner that executes the given task. The user interface
	 * will not be shown unless the modal dialog delay is passed.
	 * 
	 * @param parent
	 *            the parent window of the modal dialog
	 * @param task
	 *            the task to execute
	 * 
	 */
	public ProgressRunner(Component parent, IProgressTask<V> task) {
		this.parent = parent;
		this.task = task;
		progressModel = createProgressModel();
		progressView = createProgressView(progressModel);
		progressView.addCancelListener(this);
		task.addProgressChangeListener(this);
	}

	public IProgressView getProgressView() {
		return progressView;
	}

	/** Creates the UI that displays the current state of the task */
	protected IProgressView createProgressView(IProgressModel model) {
		return new ProgressView(model);
	}

	/** Creates the model that controls the progress view */
	protected IProgressModel createProgressModel() {
		return new DefaultProgressModel();
	}

	/**
	 * Runs inline when already on the event thread, because invokeAndWait called from that thread
	 * throws an Error.
	 */
	private static void runOnEdt(Runnable runnable) throws InterruptedException, InvocationTargetException {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeAndWait(runnable);
        }
    }
	
	/**
	 * Here comes the magic: Execute the task in the background and show
	 * the dialog if the task isn't finished within the specified delay.
	 */
	@SuppressWarnings("serial")
	public V call() throws InterruptedException, ExecutionException {
		try {
			runOnEdt(new Runnable() {
				@Override
				public void run() {
					// A Window parent is used directly, otherwise its window ancestor. A null
					// parent or a parent without a window gives a dialog with no owner.
					Window window = parent == null ? null
							: SwingUtilities.getWindowAncestor(parent);
					if (parent instanceof Window) {
						window = (Window) parent;
					}
					final JDialog dialog;
					if (window instanceof Dialog) {
						dialog = new JDialog((Dialog) window, true);
					}
					else {
						dialog = new JDialog((Frame) window, true);
					}
					// Without decorations there is no title bar or close button, so only Cancel or
					// task completion closes the dialog.
					dialog.setUndecorated(true);
					worker = new SwingWorker<V, Void>() {
						@Override
						protected V doInBackground() throws Exception {
							V computedValue = task.call();
							// Disabled before the result is stored, so Cancel cannot be pressed
							// once the work is finished.
							progressView.setCancelButtonEnabled(false);
							result = computedValue;
							return computedValue;
						}

						@Override
						protected void done() {
							try {
								fetchWorkerResult();
							} 
							finally {
								// done() runs on the event thread. Here that is the thread holding
								// this lock, so the lock is re-entered inside setVisible's modal
								// loop.
								synchronized (dialog) {
									closeDialog(dialog);
								}
							}
						}
					};
					dialog.add(progressView.getComponent());
					dialog.pack();
					dialog.setLocationRelativeTo(window);

					// Lock to the dialog to synchronize with the done-method
					// of the swing worker.
					// This way we are sure that the opening of the dialog
					// happens before closing it.
					synchronized (dialog) {
						worker.execute();
						try {
							// Here we wait until the work is done or the
							// optimal time span
							// to show the dialog has been reached
							dialog.wait(DELAY);
							if (!worker.isDone()) {
								startCancelTimer(dialog);
								// The modal call blocks while events are still dispatched, which
								// lets done() or the cancel timer close the dialog.
								dialog.setVisible(true);		
							}
						}
						catch (InterruptedException e) {
							// The interruption is only logged, and call() continues to fetch the
							// result.
							LibBase.getInstance().getLogHandler().debug(e.getMessage());
						}
					}
				}
			});
		}
		catch (InvocationTargetException e1) {
			// Wrapped so callers see only the declared exception types.
			throw new ExecutionException(e1);
		}

		// After a cancel the worker may still be running. Then nothing is fetched, and null is
		// returned below.
		fetchWorkerResult();
		if (executionException != null) {
			throw executionException;
		}
		if (interruptedException != null) {
			throw interruptedException;
		}
		// Null after a cancel even if the task completed.
		return canceled ? null : result;
	}

	@Override
	public void setCurrentMessage(String msg) {
		// Updates after a cancel are dropped so the canceling message stays visible.
		if (!canceled) {
		    progressModel.setCurrentMessage(msg);
		    progressView.refresh();
		}
	}

	@Override
	public void setCurrentValue(int value) {
		if (!canceled) {
		    progressModel.setValue(value);
		    progressView.refresh();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs on the event thread from the Cancel button. The message is set before the flag, and
		// refresh shows both.
		progressModel.setCurrentMessage(Msg.getMsg("ProgressRunner.canceling"));
		canceled = true;
		// Inform the original task to stop the work
		task.cancel();
		progressView.refresh();		
	}

	/**
	 * Always deferred to the event thread. It can run twice (from the timer and from done()), and
	 * repeated dispose and stop calls have no further effect.
	 */
	private void closeDialog(final JDialog dialog) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialog.setVisible(false);
				dialog.dispose();
				if (cancelTimer != null) {
				    cancelTimer.stop();
				}
				progressView.stopTimer();
			}
		});
	}

    /**
     * Created only when the dialog is shown. closeDialog stops it.
     */
    private void startCancelTimer(final JDialog dialog) {
        // Check periodically whether the task has been canceled
        // and close the dialog in that case.
        cancelTimer = new Timer(CANCEL_CHECK_DELAY, 
                   new ActionListener() {
                           @Override
                           public void actionPerformed(ActionEvent e)
                           {
                                   if (canceled) {                                          
                                        closeDialog(dialog);
                                   }
                           }
                   });
        cancelTimer.start();
    }
	
	/**
	 * Records a failure instead of throwing it, so both done() and call() can use it. A later
	 * failure overwrites an earlier one.
	 */
	private void fetchWorkerResult() {
		// The result is only fetched when the worker is done,
		// so this call never blocks.
		try {
			if (worker.isDone()) {
				worker.get();
			}
		}
		catch (InterruptedException e) {
			interruptedException = e;
		}
		catch (ExecutionException e) {
			executionException = e;
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

}
