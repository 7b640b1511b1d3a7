package com.inet.lib.swing.progress;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * 
 * The user interface that shows the state of an {@link IProgressModel} and lets the user cancel the task.
 *
 */
public interface IProgressView {

	/**
	 * Adds a listener that is called when the user cancels the task.
	 * @param listener the listener
	 */
	void addCancelListener(ActionListener listener);

	/**
	 * Removes a cancel listener.
	 * @param listener the listener
	 */
	void removeCancelListener(ActionListener listener);

	/**
	 * Returns the component to show.
	 * @return the component
	 */
	Component getComponent();

	/**
	 * Returns the model that the view shows.
	 * @return the model
	 */
	IProgressModel getProgressModel();

	/**
	 * Shows the current state of the model.
	 */
	void refresh();

	/**
	 * Enables or disables the cancel button.
	 * @param enabled true to enable
	 */
	void setCancelButtonEnabled(boolean enabled);

	/**
	 * Stops the animation of the view, when the task has ended.
	 */
	void stopTimer();

}
