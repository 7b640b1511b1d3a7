package com.inet.lib.swing.progress;

import javax.swing.BoundedRangeModel;

/**
 * 
 * The state of a progress: the value within its range and the message of the current step.
 *
 */
public interface IProgressModel extends BoundedRangeModel {

	/**
	 * Returns the message of the current step.
	 * @return the message, or null if none was set
	 */
	String getCurrentMessage();

	/**
	 * Sets the message of the current step.
	 * @param msg the message
	 */
	void setCurrentMessage(String msg);

}
