/*
 * Runs CountingTask through a ProgressRunner and checks the progress model, the delayed showing of
 * the progress view, cancelling from its cancel button and the passing on of task errors. The task
 * reports each step with setCurrentMessage and setCurrentValue and samples after each step whether
 * the runner's view is showing, so its runner field must be set before call. runner.call blocks
 * the test thread until the task ends; cancelling comes from a second thread that clicks the
 * button on the event thread.
 */
package com.inet.lib.swing.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.lib.i18n.Msg;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The progress runner runs a task, shows its progress in a dialog when it takes longer and lets the user cancel it.
 */
class ProgressRunnerTest {

    /** Counts to 100 in ten steps. */
    static class CountingTask extends DefaultProgressTask<String> {

        /**
         * Sleep after each of the ten steps: 100 ms gives about one second of work, 300 ms about
         * three.
         */
        final long stepMillis;

        ProgressRunner<String> runner;

        /**
         * volatile because cancel can be called from another thread than the one running call.
         */
        volatile boolean canceled;

        volatile boolean viewShown;

        CountingTask( long stepMillis ) {
            this.stepMillis = stepMillis;
        }

        @Override
        public String call() throws Exception {
            // Stops early once cancel was called but still returns "done"; the null seen by the
            // cancel test comes from the runner.
            for( int i = 1; i <= 10 && !canceled; i++ ) {
                setCurrentMessage( "step " + i );
                setCurrentValue( i * 10 );
                Thread.sleep( stepMillis );
                // One step with the view showing sets the flag for the rest of the run.
                viewShown |= runner.getProgressView().getComponent().isShowing();
            }
            return "done";
        }

        @Override
        public void cancel() {
            canceled = true;
        }
    }

    @BeforeAll
    static void needsDisplay() {
        assumeFalse( GraphicsEnvironment.isHeadless(), "needs a display" );
    }

    /**
     * Looks only at direct children for a JButton with action command "cancel", returning null
     * otherwise.
     */
    private static JButton findCancel( Container parent ) {
        for( Component child : parent.getComponents() ) {
            if( child instanceof JButton && "cancel".equals( ((JButton)child).getActionCommand() ) ) {
                return (JButton)child;
            }
        }
        return null;
    }

    @Test
    void runnerShowsProgressOfLongTask() throws Exception {
        CountingTask task = new CountingTask( 100 );
        ProgressRunner<String> runner = new ProgressRunner<>( null, task );
        task.runner = runner;
        // call blocks until the task finishes and returns the task's result.
        assertEquals( "done", runner.call() );
        assertTrue( task.viewShown ); // the task took longer than the delay
        IProgressModel model = runner.getProgressView().getProgressModel();
        assertEquals( 100, model.getValue() );
        assertEquals( "step 10", model.getCurrentMessage() );
    }

    @Test
    void userCancelsAndErrorsArePassedOn() throws Exception {
        CountingTask task = new CountingTask( 300 );
        ProgressRunner<String> runner = new ProgressRunner<>( null, task );
        task.runner = runner;
        // After one second, while the 300 ms steps still run, clicks cancel on the event thread;
        // an exception here only ends this thread and does not fail the test.
        new Thread( () -> {
            try {
                Thread.sleep( 1000 );
                SwingUtilities.invokeAndWait( () -> findCancel( (Container)runner.getProgressView().getComponent() ).doClick() );
            } catch( Exception e ) {
                throw new IllegalStateException( e );
            }
        } ).start();
        // A cancelled run returns null, cancels the task and leaves the localized canceling text
        // as the model's message.
        assertNull( runner.call() );
        assertTrue( runner.isCanceled() && task.canceled );
        assertEquals( Msg.getMsg( "ProgressRunner.canceling" ), runner.getProgressView().getProgressModel().getCurrentMessage() );

        DefaultProgressTask<String> failing = new DefaultProgressTask<String>() {
            @Override
            public String call() throws Exception {
                throw new IOException( "disk full" );
            }

            @Override
            public void cancel() {
            }
        };
        // An exception thrown by the task comes out of call as an ExecutionException with the
        // original as its cause.
        ExecutionException e = assertThrows( ExecutionException.class, () -> new ProgressRunner<>( null, failing ).call() );
        assertInstanceOf( IOException.class, e.getCause() );
    }
}
