/*
 * Holds items that should expire two minutes after being added. addItem stores an item and
 * schedules an ExpiryTask on the "ObjectExpiryQueue" task queue. When that task runs, it removes
 * the item and calls its onExpire.
 */
package com.lanrilor.workspace.state;

import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.workspace.state.callback.ExpirableItem;
import com.lanrilor.workspace.state.callback.StateChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A state listener that expires queued objects after a fixed delay and
 * notifies all of them when the application state changes to 1.
 */
public final class ObjectExpiryQueue implements StateChangeListener
{
    private static ObjectExpiryQueue instance;
    private List<ExpirableItem> items = new ArrayList<ExpirableItem>(4);

    private ObjectExpiryQueue()
    {
    }

    private synchronized void scheduleExpiry(ExpirableItem item, long delay)
    {
        TaskQueueManager.getInstance().submit("ObjectExpiryQueue", new ExpiryTask(item), delay);
    }

    public synchronized static ObjectExpiryQueue getInstance()
    {
        if (instance == null)
        {
            instance = new ObjectExpiryQueue();
        }

        return instance;
    }

    public synchronized void removeItem(ExpirableItem item)
    {
        items.remove(item);
    }

    public synchronized void addItem(ExpirableItem item)
    {
        items.add(item);
        // 120000 ms is two minutes. The list allows duplicates, so adding the same item twice
        // schedules two expiry tasks.
        scheduleExpiry(item, 120000L);
    }

    @Override
    public void onStateChanged(int newState)
    {
        switch (newState){
            case 1:
                expireAll();
                break;
        }
    }

    private synchronized void expireAll()
    {
        // Quits the expiry task queue first, then calls onLock on a copy of the list; the items
        // themselves remain in the list afterwards.
        TaskQueueManager.getInstance().quit("ObjectExpiryQueue", false);
        for (Iterator<ExpirableItem> iterator = new ArrayList<ExpirableItem>(items).iterator(); iterator.hasNext();)
        {
            ExpirableItem item = iterator.next();
            item.onLock();
        }
    }

    private static class ExpiryTask implements Runnable{
        ExpirableItem item;

        ExpiryTask(ExpirableItem item){
            this.item = item;
        }

        @Override
        public void run()
        {
            // The item is removed before onExpire runs, so it is already out of the list while its
            // callback runs.
            ObjectExpiryQueue.getInstance().removeItem(item);
            item.onExpire();
        }
    }
}
