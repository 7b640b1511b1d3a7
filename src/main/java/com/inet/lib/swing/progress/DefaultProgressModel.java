package com.inet.lib.swing.progress;

import javax.swing.DefaultBoundedRangeModel;

/**
 * 
 * Default implementation of a {@link IProgressModel} that uses
 * a {@link DefaultBoundedRangeModel} to control the progress bar 
 *
 */
@SuppressWarnings("serial")
class DefaultProgressModel extends DefaultBoundedRangeModel implements IProgressModel {

	/**
	 * Text for the message label; null until setCurrentMessage is first called.
	 */
	private String message;

	@Override
	public String getCurrentMessage() {
		return message;
	}

	@Override
	public void setCurrentMessage(String msg) {
		message = msg;
	}

}
