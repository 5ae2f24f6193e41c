/*
 * A LinkedBlockingDeque of tasks whose queue methods offer, poll and take all use the tail, so a
 * consumer treating it as a BlockingQueue gets the newest task first: offering A, B, C and then
 * polling gives C, B, A.
 */
package tv.dorvafen.libs.common.os;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * peek and remove() are not overridden and still work on the head, so they see the oldest task,
 * not the one poll returns.
 */
class LifoBlockingDeque extends LinkedBlockingDeque<Runnable> {
    /**
     * The no-argument LinkedBlockingDeque constructor leaves the capacity at Integer.MAX_VALUE, so
     * offers in practice never fail.
     */
    LifoBlockingDeque() {
    }

    public Runnable pollLastTimed(long duration, TimeUnit unit) throws InterruptedException {
        // Returns null if nothing arrives within the given time.
        return super.pollLast(duration, unit);
    }

    public boolean offerLastTimed(Runnable r, long duration, TimeUnit unit) throws InterruptedException {
        return super.offerLast(r, duration, unit);
    }

    public boolean pushTask(Runnable r) {
        // Does not block. It returns false only when the deque is at capacity.
        return super.offerLast(r);
    }

    public Runnable takeLastTask() throws InterruptedException {
        return super.takeLast();
    }

    public Runnable pollLastTask() {
        return super.pollLast();
    }

    // Queue operations work on the tail so the newest task runs first.
    @Override
    public boolean offer(Runnable r) {
        return pushTask(r);
    }

    @Override
    public boolean offer(Runnable r, long duration, TimeUnit unit) throws InterruptedException {
        // Waits up to the given time for room, then returns false.
        return offerLastTimed(r, duration, unit);
    }

    @Override
    public Runnable poll() {
        return pollLastTask();
    }

    @Override
    public Runnable poll(long duration, TimeUnit unit) throws InterruptedException {
        return pollLastTimed(duration, unit);
    }

    @Override
    public Runnable take() throws InterruptedException {
        // Blocks until a task is available.
        return takeLastTask();
    }
}
