package com.inet.lib.swing.progress;

import java.util.concurrent.Callable;

/**
 * 
 * The definition of an async{@link Callable} task that is able to notify the 
 * caller about changes on the progress
 */
public interface IProgressTask<V> extends Callable<V> {

	@Override
	V call() throws Exception;
	
	void addProgressChangeListener(IProgressChangeListener listener);

	void removeProgressChangeListener(IProgressChangeListener listener);
	
	/**
	 * ProgressRunner calls this on the event thread when Cancel is pressed, while call() may still
	 * be running.
	 */
	void cancel();

}
