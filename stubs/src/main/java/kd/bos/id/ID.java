// Stand-in for the platform's ID: new long ids, unique within the JVM and growing with time.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
