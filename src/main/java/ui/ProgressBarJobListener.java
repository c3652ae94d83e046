package ui;

import common.Job;
import common.JobListenerI;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the progress and description of the job that last reported on a progress bar, and
 * cancels it on request.
 */
public class ProgressBarJobListener implements JobListenerI {
    private final JProgressBar progressBar;
    /**
     * Volatile so that a cancel from another thread sees the job reported last.
     */
    private volatile Job job;

    public ProgressBarJobListener(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void jobChanged(Job job) {
        this.job = job;
        // Percent and text are taken here, not inside the lambda, so the bar shows this report
        // even if the job changes before the event thread runs it.
        final int percent = job.getPercent();
        final String text = job.getDescription() + " " + percent + "%";
        SwingUtilities.invokeLater(() -> {
            progressBar.setValue(percent);
            progressBar.setString(text);
        });
    }

    /**
     * Sets the job's status to cancelled, which ends its stream and so its mux.
     */
    public void cancel() {
        // Before the first report there is no job, and cancel does nothing.
        if (job != null) {
            job.setStatus(Job.CANCELLED);
        }
    }
}
