package com.melnenix.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A set of keys, each stamped with the time it was last added. Thread-safe.
 */
public class ExpirySet
{
    private final long timeoutMillis;
    private final Map<Object, Long> stamps = new HashMap<Object, Long>();

    public ExpirySet(int minutes)
    {
        timeoutMillis = minutes * 60000L;
    }

    /**
     * Adds the key, or refreshes its stamp.
     */
    public synchronized void add(Object key)
    {
        stamps.put(key, System.currentTimeMillis());
    }

    /**
     * @return non-null if the key was there.
     */
    public synchronized Object remove(Object key)
    {
        return stamps.remove(key);
    }

    /**
     * Removes and returns the keys older than the timeout.
     */
    public synchronized List<Object> removeExpired()
    {
        List<Object> expired = new ArrayList<Object>();
        long oldest = System.currentTimeMillis() - timeoutMillis;
        for (Iterator<Map.Entry<Object, Long>> it = stamps.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry<Object, Long> entry = it.next();
            if (entry.getValue() < oldest)
            {
                expired.add(entry.getKey());
                it.remove();
            }
        }
        return expired;
    }
}
