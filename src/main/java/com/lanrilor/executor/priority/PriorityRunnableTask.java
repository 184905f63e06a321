package com.lanrilor.executor.priority;

/**
 * Tasks sort by their enum's number in ascending order, so MORE_FAVOURABLE (-1) sorts before
 * UI_WORKER (0) and LOWEST (19) sorts last.
 */
public abstract class PriorityRunnableTask implements Comparable, Runnable {

    public enum EnumPriorityRunnable {

        /**Assign this priority to the task that needs to be performed at the first priority*/
        MORE_FAVOURABLE(-1),

        UI_WORKER(0),

        BACKGROUND_WORKER(10),

        /**Assign this priority to the task whose priority is normal*/
        DEFAULT(10),

        /**Assign this priority to the task that needs to be performed last*/
        LOWEST(19);


        public int priority;
        EnumPriorityRunnable(int priority){
            this.priority = priority;
        }
    }

    /**Priority of the task, DEFAULT unless given*/
    public EnumPriorityRunnable priority;

    public PriorityRunnableTask(){
        priority = EnumPriorityRunnable.DEFAULT;
    }

    public PriorityRunnableTask(EnumPriorityRunnable priority){
        this.priority = priority;
    }


    public int compareByPriority(PriorityRunnableTask task){
        int retVal;
        // The result is negative when this task's number is smaller. For example, UI_WORKER (0)
        // against LOWEST (19) gives a negative value.
        retVal = Integer.valueOf(this.priority.priority).compareTo(task.priority.priority);
        return retVal;
    }




    /**
     * <code>compareTo(Object)</code> and <code>compareByPriority(PriorityRunnableTask)</code>
     * are related. Do not change one without taking the other into account, it could cause
     * equals and compareTo to behave in a discordant manner.
     */
    @Override
    public int compareTo(Object o) {
        // Any argument that is not a PriorityRunnableTask throws ClassCastException.
        return compareByPriority((PriorityRunnableTask)o);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        PriorityRunnableTask other = (PriorityRunnableTask) obj;
        if (priority != other.priority)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on priority, the same field equals compares.
        result = prime * result + ((priority == null) ? 0 : priority.hashCode());
        return result;
    }



}
