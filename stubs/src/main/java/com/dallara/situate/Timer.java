// Stand-in for the platform library's Timer (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs one Runnable on the ThreadPool when it falls due, with the context class loader of the thread that made the timer; runs never overlap. Made by ThreadPool.createTimer. */
public class Timer
{
    private final Runnable runnable;
    private final ThreadPool pool;
    private final Object runLock = new Object();
    private ScheduledFuture<?> pending;
    private long due;

    Timer(ThreadPool pool, Runnable runnable)
    {
        this.pool = pool;
        this.runnable = ThreadPool.guard(runnable);
    }

    /** Arms the timer to run after delayMs, unless it is already armed to run sooner. */
    public synchronized void resetIfEarlier(int delayMs)
    {
        long when = System.currentTimeMillis() + delayMs;
        if (pending != null && !pending.isDone() && due <= when)
            return;
        if (pending != null)
            pending.cancel(false);
        due = when;
        final ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
        self[0] = pool.schedule(new Runnable()
        {
            public void run()
            {
                synchronized (Timer.this) {
                    if (pending == self[0])
                        pending = null;
                }
                ThreadPool.queueWork(new Runnable()
                {
                    public void run()
                    {
                        synchronized (runLock) {
                            runnable.run();
                        }
                    }
                });
            }
        }, delayMs, TimeUnit.MILLISECONDS);
        pending = self[0];
    }
}
