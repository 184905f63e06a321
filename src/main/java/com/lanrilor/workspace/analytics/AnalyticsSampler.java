/*
 * Runs analytics sampling as a SampleTask writing to analytics.bin; it starts with no samplers,
 * adds an AnalyticsSampleSource on prepare and removes it by type on reset.
 */
package com.lanrilor.workspace.analytics;

import com.lanrilor.interrogator.SampleTask;
import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;

import java.io.File;
import java.util.Vector;

public class AnalyticsSampler extends SampleTask {
    private static final File analyticsFile = new File("analytics.bin");
    private AnalyticsEventQueue eventQueue;

    public AnalyticsSampler() {
        super(new Vector<>(), analyticsFile, WorkspaceApp.getAppContext());
    }

    @Override
    protected void prepare() {
        // The queue is read at prepare time, so setEventQueue must come first; a null queue yields
        // empty samples.
        this.addSampler(new AnalyticsSampleSource(eventQueue));
    }

    @Override
    protected void reset() {
        this.removeSampler(SamplerType.ANALYTICS);
    }

    @Override
    public int getKind() {
        return 1;
    }

    public void setEventQueue(AnalyticsEventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }
}
