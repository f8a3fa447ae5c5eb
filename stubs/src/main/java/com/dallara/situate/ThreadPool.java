// Stand-in for the platform library's ThreadPool (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The shared worker pool: queued work, one-shot timers and Timers. Its threads are daemon threads and carry the
 * context class loader of the thread that first used the pool; each piece of work runs with the context class
 * loader of the thread that queued it.
 */
public class ThreadPool
{
    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private static ThreadPool instance;

    private final ExecutorService workers;
    private final ScheduledExecutorService scheduler;
    /** pending one-shot timers by runnable, for removeAllTimers */
    private final IdentityHashMap<Runnable, List<ScheduledFuture<?>>> timers = new IdentityHashMap<Runnable, List<ScheduledFuture<?>>>();
    /** work of a WorkloadItem waiting for one of its threads */
    private final IdentityHashMap<WorkloadItem, ItemQueue> items = new IdentityHashMap<WorkloadItem, ItemQueue>();

    private static class ItemQueue
    {
        int running;
        final ArrayDeque<Runnable> waiting = new ArrayDeque<Runnable>();
    }

    private ThreadPool()
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "situate-pool-" + count.incrementAndGet());
                t.setDaemon(true);
                t.setContextClassLoader(loader);
                return t;
            }
        };
        workers = Executors.newCachedThreadPool(factory);
        scheduler = Executors.newSingleThreadScheduledExecutor(factory);
    }

    public static synchronized ThreadPool getInstance()
    {
        if (instance == null)
            instance = new ThreadPool();
        return instance;
    }

    /** The number of threads a single workload should use: the number of processors. */
    public static int getPreferredConcurrency()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    public static void queueWork(Runnable r)
    {
        getInstance().workers.execute(guard(r));
    }

    /** Queues r; at most item.getMaxConcurrency() runnables of item run at the same time. */
    public static void queueWork(Runnable r, WorkloadItem item)
    {
        ThreadPool pool = getInstance();
        synchronized (pool.items) {
            ItemQueue q = pool.items.get(item);
            if (q == null) {
                q = new ItemQueue();
                pool.items.put(item, q);
            }
            if (q.running >= Math.max(1, item.getMaxConcurrency())) {
                q.waiting.add(guard(r));
                return;
            }
            q.running++;
        }
        pool.runForItem(guard(r), item);
    }

    private void runForItem(final Runnable r, final WorkloadItem item)
    {
        workers.execute(new Runnable()
        {
            public void run()
            {
                r.run();
                Runnable next;
                synchronized (items) {
                    ItemQueue q = items.get(item);
                    next = q.waiting.poll();
                    if (next == null) {
                        q.running--;
                        if (q.running == 0)
                            items.remove(item);
                    }
                }
                if (next != null)
                    runForItem(next, item);
            }
        });
    }

    /** r, run with the context class loader of the thread that queues it; exceptions are logged. */
    static Runnable guard(final Runnable r)
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return new Runnable()
        {
            public void run()
            {
                Thread t = Thread.currentThread();
                ClassLoader old = t.getContextClassLoader();
                t.setContextClassLoader(loader);
                try {
                    r.run();
                } catch (Throwable e) {
                    log.error("Uncaught exception in pooled work " + r, e);
                } finally {
                    t.setContextClassLoader(old);
                }
            }
        };
    }

    /** Runs r once on the pool after delayMs. */
    public static void setTimer(Runnable r, int delayMs)
    {
        setTimer(r, delayMs, null);
    }

    /** Runs r once after delayMs, as work of item when item is not null. */
    public static void setTimer(final Runnable r, int delayMs, final WorkloadItem item)
    {
        final ThreadPool pool = getInstance();
        final Runnable g = guard(r);
        synchronized (pool.timers) {
            final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = pool.scheduler.schedule(new Runnable()
            {
                public void run()
                {
                    synchronized (pool.timers) {
                        List<ScheduledFuture<?>> l = pool.timers.get(r);
                        if (l != null) {
                            l.remove(self[0]);
                            if (l.isEmpty())
                                pool.timers.remove(r);
                        }
                    }
                    if (item == null)
                        queueWork(g);
                    else
                        queueWork(g, item);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
            List<ScheduledFuture<?>> l = pool.timers.get(r);
            if (l == null) {
                l = new ArrayList<ScheduledFuture<?>>();
                pool.timers.put(r, l);
            }
            l.add(self[0]);
        }
    }

    /** Cancels every pending setTimer of r. */
    public static void removeAllTimers(Runnable r)
    {
        ThreadPool pool = getInstance();
        synchronized (pool.timers) {
            List<ScheduledFuture<?>> l = pool.timers.remove(r);
            if (l != null)
                for (ScheduledFuture<?> f : l)
                    f.cancel(false);
        }
    }

    public static Timer createTimer(Runnable r)
    {
        return new Timer(getInstance(), r);
    }

    ScheduledFuture<?> schedule(Runnable r, long delay, TimeUnit unit)
    {
        return scheduler.schedule(r, delay, unit);
    }

    /** Whether callers should report timings (when debug logging of this class is on). */
    public boolean keepStats()
    {
        return log.isDebugEnabled();
    }

    public void addTiming(Runnable r, long start, long end, long extra)
    {
        log.debug("Work " + r + " ran " + (end - start) + " ms" + (extra >= 0 ? " (" + extra + ")" : ""));
    }
}
