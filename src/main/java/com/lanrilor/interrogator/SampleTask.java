package com.lanrilor.interrogator;

import android.content.Context;

import com.lanrilor.executor.priority.PriorityRunnableTask;
import com.lanrilor.util.Logger;
import com.lanrilor.util.FileStorage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SampleTask extends PriorityRunnableTask
{
    /**
     * The list of samplers to be processed.
     */
    private final List<Sampler> samplers;

    /**
     * Defines the target file where the sample output is stored
     */
    private final File outputFile;

    /**
     * Specifies when this sampling session is completed
     */
    private boolean finished = false;

    private Context context = null;

    /**
     * Constructor initializes inout and output variables
     *
     * @param samplerList The list of samplers that will be getting samples.
     * @param outFile     The file where samples are written
     */
    public SampleTask(List<? extends Sampler> samplerList, File outFile, Context context)
    {
        // Sampling runs at the lowest executor priority.
        super(EnumPriorityRunnable.LOWEST);
        // The list is copied, so addSampler and removeSampler change this task's list rather than
        // the caller's.
        samplers = new ArrayList<Sampler>(samplerList);
        outputFile = outFile;
        this.context = context;
    }

    public abstract int getKind();

    public File getFile()
    {
        return outputFile;
    }

    protected void writeFile(Context context, File outputFile, ByteArrayOutputStream bao)
    {
        try
        {
            FileStorage.writeFile(context, outputFile, bao.toByteArray());
        }
        catch (IOException ex)
        {
            Logger.error("Error in saving binary sample file: " + this.outputFile.getName(), ex);
        }
    }

    /**
     * Remove the sampler
     *
     * @param samplerType Specify the sampler type to be removed
     */
    public void removeSampler(SamplerType samplerType)
    {
        int indexToBeRemoved = -1;

        for (int i = 0, length = samplers.size(); i < length; i++)
        {
            // Matches by type code and removes only the first match; addSampler already keeps one
            // sampler per code.
            if (samplers.get(i).getType().code == samplerType.code)
            {
                indexToBeRemoved = i;
                break;
            }
        }

        if (indexToBeRemoved > -1)
        {
            samplers.remove(indexToBeRemoved);
        }
    }

    /**
     * Adds a sampler for this object
     */
    public void addSampler(Sampler sampler)
    {
        // contains() uses Sampler.equals, which compares type codes, so a second sampler of an
        // already present type is ignored.
        if (sampler == null || samplers.contains(sampler))
        {
            return;
        }

        samplers.add(sampler);
    }

    protected void prepare()
    {

    }

    protected void reset()
    {
        setFinished(false);
    }

    /**
     * Sets whether the current session is finished
     *
     * @param finished Marks the current session as finished.
     */
    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    /**
     * Synchronized so concurrent runs of one task do not interleave. prepare() runs before the
     * empty check, so it can still add samplers.
     */
    public final synchronized void collectAndWrite()
    {
        prepare();

        // With no samplers, no file is written and reset() is not called, so the finished flag
        // keeps its value.
        if (samplers.size() == 0)
        {
            return;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream(512);

        // Samples are concatenated in list order with no separator. A failing sampler contributes
        // an empty array, so the others are still written.
        for (Sampler sampler : samplers)
        {
            try
            {
                bao.write(sampler.sample());
                bao.flush();
            }
            catch (IOException ex)
            {
                Logger.error("Error in writing a sample to the binary file: " + this.outputFile.getName(), ex);
            }
        }

        // The file is written even if some samplers failed; a write error is only logged.
        writeFile(this.context, outputFile, bao);
        reset();
    }

    @Override
    public boolean equals(Object object)
    {
        boolean equals = false;
        if (object != null)
        {
            SampleTask other = (SampleTask) object;
            // Tasks are equal when their kinds match and their file names match ignoring case;
            // directories are not compared.
            if (getKind() == other.getKind() && (getFile().getName().equalsIgnoreCase(other.getFile().getName())))
            {
                equals = true;
            }
        }
        return equals;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((outputFile != null ?
                outputFile.getName().hashCode() : 0));

        return result;
    }

    @Override
    public void run()
    {
        this.collectAndWrite();
    }

}
