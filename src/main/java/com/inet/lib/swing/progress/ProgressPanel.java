/*
 * Builds the body of a progress dialog: a bold message label with a spinner beside it, a progress
 * bar below them and a Cancel button at the bottom right, all placed with GroupLayout. A Cancel
 * click goes through onCancelClicked to the protected cancel method, which here only stops the
 * spinner, so subclasses override cancel to react further. The fields are protected so subclasses
 * can update the bar, label and button.
 */
package com.inet.lib.swing.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;

/**
 * 
 * This form creates the layout of the generic progress interface.
 *
 */
@SuppressWarnings("serial")
class ProgressPanel extends JPanel {
	protected JButton cancel;
	protected JLabel lblMessage;
	protected JProgressBar progressBar;
	private SpinnerPanel spinner;

	public ProgressPanel() {
		initComponents();
	}

	/**
	 * Subclasses that override this replace the spinner stop unless they call super.
	 */
	protected void cancel(ActionEvent evt) {
		stopTimer();
	}

	public void stopTimer() {
	    spinner.stopAnimation();
	}

	private void initComponents() {

		cancel = new JButton();
		progressBar = new JProgressBar();
		lblMessage = new JLabel();
		spinner = new SpinnerPanel();

		setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));

		cancel.setText("Cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onCancelClicked(evt);
			}
		});

		// OR-ing the style flags adds bold but keeps any existing style, so an italic font becomes
		// bold italic.
		lblMessage.setFont(lblMessage.getFont().deriveFont(lblMessage.getFont().getStyle() | java.awt.Font.BOLD));
		// A single space rather than empty text gives the label the height of one text line before
		// any message arrives.
		lblMessage.setText(" ");

		// The spinner has no children, so these gaps give it a preferred size of 42 by 41 pixels,
		// and it draws its buffer and bars from getWidth and getHeight.
		GroupLayout spinnerLayout = new GroupLayout(spinner);
		spinner.setLayout(spinnerLayout);
		spinnerLayout.setHorizontalGroup(
        		spinnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGap(0, 42, Short.MAX_VALUE)
        );
		spinnerLayout.setVerticalGroup(
        		spinnerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGap(0, 41, Short.MAX_VALUE)
        );

		GroupLayout mainLayout = new GroupLayout(this);
		this.setLayout(mainLayout);
		// The bar spans the full width, the label and spinner share a row with a fixed 64 pixel
		// gap between them, and Cancel is aligned to the trailing edge.
		mainLayout.setHorizontalGroup(
        		mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(mainLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 370, Short.MAX_VALUE)
                            .addGroup(mainLayout.createSequentialGroup()
                                    .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                                    .addGap(64, 64, 64)
                                    .addComponent(spinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(cancel, GroupLayout.Alignment.TRAILING))
                     .addContainerGap())
        );
		// Top to bottom: the label and spinner aligned at the bottom of one row, an 11 pixel gap,
		// the bar at a fixed 24 pixels, a related gap, the button and a 15 pixel margin.
		mainLayout.setVerticalGroup(
        		mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(GroupLayout.Alignment.TRAILING, mainLayout.createSequentialGroup()
                 .addContainerGap()
                 .addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                      .addComponent(spinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                      .addComponent(lblMessage, GroupLayout.DEFAULT_SIZE, 41, Short.MAX_VALUE))
                 .addGap(11, 11, 11)
                 .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
                 .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                 .addComponent(cancel)
                 .addGap(15, 15, 15))
        );
	}

	private void onCancelClicked(ActionEvent evt) {
		cancel(evt);
	}

}
