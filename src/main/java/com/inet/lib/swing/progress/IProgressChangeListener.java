package com.inet.lib.swing.progress;

/**
 * 
 * Receives the progress of an {@link IProgressTask}: the message of the current step and the reached value.
 *
 */
public interface IProgressChangeListener {

	/**
	 * Sets the message that describes the current step.
	 * @param msg the message
	 */
	void setCurrentMessage(String msg);

	/**
	 * Sets the reached progress value.
	 * @param value the value, within the range of the progress model (0 to 100 by default)
	 */
	void setCurrentValue(int value);

}
