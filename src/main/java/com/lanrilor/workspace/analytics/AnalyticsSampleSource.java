/*
 * Exposes an AnalyticsEventQueue as an ANALYTICS sampler whose source is an AnalyticsSerializer
 * bound to this object, and that serializer reads the queue directly whenever bytes are requested.
 */
package com.lanrilor.workspace.analytics;

import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.interrogator.Sampler;
import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;

public class AnalyticsSampleSource extends Sampler {
    private AnalyticsEventQueue queue;

    protected AnalyticsSampleSource(AnalyticsEventQueue queue) {
        super(SamplerType.ANALYTICS);
        this.queue = queue;
    }

    @Override
    protected SampleSource createSource() {
        return new AnalyticsSerializer(this);
    }

    /**
     * Nothing is gathered ahead of time; the serializer reads the queue when asked.
     */
    @Override
    protected void collect() { }

    public AnalyticsEventQueue getQueue(){
        return queue;
    }

}
