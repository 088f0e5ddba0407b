// Stand-in for the host agent API: splits a progress monitor into weighted parts, over SubMonitor.
package com.ibm.cic.common.core.utils;

import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SplitProgressMonitor {

    private final SubMonitor monitor;
    private final int[] weights;
    private int next = 0;

    public SplitProgressMonitor(IProgressMonitor monitor, int parts) {
        this(monitor, "", parts);
    }

    public SplitProgressMonitor(IProgressMonitor monitor, String taskName, int parts) {
        this(monitor, taskName, equalWeights(parts));
    }

    public SplitProgressMonitor(IProgressMonitor monitor, int[] weights) {
        this(monitor, "", weights);
    }

    private SplitProgressMonitor(IProgressMonitor monitor, String taskName, int[] weights) {
        this.weights = weights;
        this.monitor = SubMonitor.convert(monitor, taskName, Arrays.stream(weights).sum());
    }

    private static int[] equalWeights(int parts) {
        int[] weights = new int[parts];
        Arrays.fill(weights, 1);
        return weights;
    }

    /** The monitor of the next part; past the last part, a monitor of no work. */
    public IProgressMonitor next() {
        return monitor.newChild(next < weights.length ? weights[next++] : 0);
    }

    public void done() {
        monitor.done();
    }
}
