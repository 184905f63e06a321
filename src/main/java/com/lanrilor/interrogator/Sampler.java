package com.lanrilor.interrogator;

import com.lanrilor.util.Logger;

/**
 * Abstract class for implementation of various sorts of data gatherers.
 */
public abstract class Sampler
{
    private final SamplerType type;


    /**
     * Initialize the environment for the sampler properly
     */
    protected Sampler(SamplerType iType)
    {
        type = iType;
    }

    /**
     * Creates an input source for this sampler
     *
     * @return the sample source.
     */
    protected abstract SampleSource createSource();

    /**
     * Get the type of this sampler
     */
    public SamplerType getType()
    {

        return this.type;
    }

    @Override
    public boolean equals(Object object)
    {
        // Equality depends only on the type code, so two instances of the same sampler type are
        // equal.
        return (this.getType().code == ((Sampler) object).getType().code);
    }

    /**
     * Gathers the data before the sample source is created
     */
    protected abstract void collect();

    @Override
    public int hashCode()
    {
        // The hash is taken from the code, matching equals.
        return new Short(getType().code).hashCode();
    }

    /**
     * Collects and returns the sample data; an empty array if sampling fails
     */
    public final byte[] sample()
    {
        // Stays empty when collect() or createSource() throws or no source is created, so one
        // failing sampler does not abort a task.
        byte[] bytes = new byte[0];

        try
        {
            // collect() runs first so the source is created from freshly gathered data.
            collect();
            SampleSource source = createSource();
            if (source != null)
            {
                bytes = source.getBytes2();
            }
        }
        catch (Exception ex)
        {
            Logger.error("Error in sampling.", ex);
        }

        return bytes;
    }

}
