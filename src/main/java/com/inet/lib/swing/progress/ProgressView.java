/*
 * Connects the panel to a progress model: refresh copies the model's value and message into the
 * bar and label, and a Cancel click disables the button and passes the click event on to each
 * cancel listener in the order they were added.
 */
package com.inet.lib.swing.progress;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the user interface that shows the state of the progress
 *
 */
@SuppressWarnings("serial")
class ProgressView extends ProgressPanel implements IProgressView {

	private final IProgressModel model;
	private List<ActionListener> cancelListeners = new ArrayList<ActionListener>();
	
	public ProgressView(IProgressModel model) {
		this.model = model;
	}

	@Override
	public void addCancelListener(ActionListener listener) {
		cancelListeners.add(listener);
	}

	@Override
	public void removeCancelListener(ActionListener listener) {
		cancelListeners.remove(listener);
	}
	
	@Override
	public Component getComponent() {
		return this;
	}
	
	@Override
	public IProgressModel getProgressModel() {
		return model;
	}
	
	@Override
	public void refresh() {
		progressBar.setValue(model.getValue());
		lblMessage.setText(model.getCurrentMessage());
		repaint();
	}
	
	/**
	 * Disabling the button before notifying keeps a repeated click from reaching the listeners
	 * twice.
	 */
	@Override
	protected void cancel(ActionEvent evt) {
		cancel.setEnabled(false);
		for (ActionListener listener : cancelListeners) {
		    listener.actionPerformed(evt);
		}
	}
	
	@Override
	public void setCancelButtonEnabled(boolean enabled) {
	    cancel.setEnabled(enabled);
	}
	
}
