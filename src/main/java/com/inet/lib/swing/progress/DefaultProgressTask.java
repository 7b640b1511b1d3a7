/*
 * Base for tasks that report their own progress: a subclass calls setCurrentMessage or
 * setCurrentValue from its call method, and each update is forwarded to every registered listener
 * in the order they were added, while the subclass supplies call and cancel.
 */
package com.inet.lib.swing.progress;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The definition of a task that is able to notify the 
 * caller about changes on the progress
 *
 */
public abstract class DefaultProgressTask<T> implements IProgressChangeListener, IProgressTask<T> {

	/**
	 * Duplicates are kept, so a listener added twice is notified twice, and remove drops only the
	 * first match.
	 */
	private List<IProgressChangeListener> listeners = new ArrayList<IProgressChangeListener>();

	@Override
	public void addProgressChangeListener(IProgressChangeListener listener) {
		listeners.add(listener);		
	}

	@Override
	public void removeProgressChangeListener(IProgressChangeListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	public void setCurrentMessage(String msg) {
		for (IProgressChangeListener listener : listeners) {
			listener.setCurrentMessage(msg);
		}
	};
	
	@Override
	public void setCurrentValue(int value) {
		for (IProgressChangeListener listener : listeners) {
			listener.setCurrentValue(value);
		}
	};

	@Override
	public abstract T call() throws Exception;

	@Override
	public abstract void cancel();

}
