package ui;

import common.Job;
import common.JobListenerI;

/**
 * Shows a job's progress on one console line.
 */
public class CliJobListener implements JobListenerI {

    /**
     * A carriage return and no newline make each report overwrite the previous one on the same
     * console line.
     */
    public void jobChanged(Job job) {
        System.out.print("\r" + job.getPercent() + "% " + job.getDescription());
        System.out.flush();
    }
}
