/*
 * Makes threads named with the TAG constant from AsyncExecutor, then "#" and a counter that starts
 * at 1: TAG#1, TAG#2, and so on.
 */
package tv.dorvafen.libs.common.os;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    NamedThreadFactory() {
    }

    public Thread newThread(Runnable command) {
        // getAndIncrement is atomic, so threads created at the same time still get distinct
        // numbers.
        return new Thread(command, AsyncExecutor.TAG + "#" + this.threadNumber.getAndIncrement());
    }
}
