package com.lanrilor.timer;

/**
 * A simple Stopwatch, that does lap time.
 */
public class Stopwatch
{
    /**
     * when was this timer started, and the total time counted so far
     */
    private long startTime = -1, elapsed = 0;

    /**
     * Starts as stopped so the first start() takes effect; stop() and lap() before any start()
     * return 0 without touching the clock.
     */
    private boolean stopped = true;

    /**
     * Starts the timer
     */
    public void start()
    {
        // Calling start() on a running watch is ignored, so the original start time is kept.
        if (stopped)
        {
            startTime = System.currentTimeMillis();
            stopped = false;
        }
    }

    /**
     * Stops time
     *
     * @return the total elapsed time
     */
    public long stop()
    {
        if (stopped)
        {
            return elapsed;
        }

        stopped = true;
        // Elapsed is never reset. Each start/stop cycle adds to the running total; for example,
        // 300 ms and then 200 ms gives 500.
        elapsed += System.currentTimeMillis() - startTime;

        return elapsed;
    }

    /**
     * @return the total elapsed time, counting a running lap up to now
     */
    public long getElapsedTime()
    {
        return stopped ? elapsed : elapsed + System.currentTimeMillis() - startTime;
    }

    /**
     * Adds the time since the last start to the total and restarts counting from now.
     *
     * @return the total elapsed time
     */
    public long lap()
    {
        if (stopped)
        {
            return elapsed;
        }

        elapsed += System.currentTimeMillis() - startTime;
        startTime = System.currentTimeMillis();
        return elapsed;
    }
}
