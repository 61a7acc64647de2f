package org.drasaria.smalt.internal.task;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public final class ParallelBands {
    /**
     * Values below 1 from the property become 1.
     */
    public static final int THREADS = Math.max(1, Integer.getInteger(
            "smalt.threads", Runtime.getRuntime().availableProcessors()));

    private static final int HELPERS = THREADS - 1;
    // Non-helper platform threads currently parked in pause; while any is parked the pool gets one extra slot.
    private static final AtomicInteger PARKED = new AtomicInteger();
    private static final AtomicInteger BLOCKED = new AtomicInteger();
    // Helpers a single batch may use: bounded by the machine width and capped at 7.
    private static final int BAND_HELPERS = Math.clamp(
            Math.min(Runtime.getRuntime().availableProcessors(), THREADS) - 1, 0, 7);
    private static final long IDLE_NANOS = TimeUnit.SECONDS.toNanos(1);
    // Spin before parking on outstanding work.
    private static final long SPIN_NANOS = TimeUnit.MICROSECONDS.toNanos(50);
    private static final long YOUNG_SPIN_NANOS = TimeUnit.MILLISECONDS.toNanos(2);
    // Minimum time between yields at a checkpoint outside an operation.
    private static final long SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(10);
    // Budget of an operation entered through operation(); below it the operation counts as young.
    private static final long YOUNG_NANOS = TimeUnit.MILLISECONDS.toNanos(150);
    // Budget of an Operation created through its public constructor.
    private static final long STREAM_YOUNG_NANOS = TimeUnit.MILLISECONDS.toNanos(400);
    // Minimum time between yields at a checkpoint once an operation has used up its budget.
    private static final long OLD_SLICE_NANOS = TimeUnit.MILLISECONDS.toNanos(2);
    private static final ThreadLocal<Local> LOCAL = ThreadLocal.withInitial(Local::new);
    // Threads currently inside an operation.
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    // Operations in progress that have not yet used up their budget.
    private static final AtomicInteger YOUNG_ACTIVE = new AtomicInteger();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final ConcurrentLinkedQueue<Work> BOARD = new ConcurrentLinkedQueue<>();
    // Bumped on every post, so a thread can tell whether new work arrived since its last scan.
    private static final AtomicLong POSTED = new AtomicLong();
    private static final Object LOCK = new Object();
    private static final ArrayDeque<Helper> IDLE = new ArrayDeque<>();
    private static volatile int idleCount;
    private static volatile int started;
    // Helpers currently running a work item; kept below limit().
    private static final AtomicInteger BUSY = new AtomicInteger();
    private static int created;

    private ParallelBands() {
        throw new AssertionError();
    }

    // Lets a virtual thread yield once its current slice has run out.
    public static void checkpoint() {
        if (!Thread.currentThread().isVirtual()) {
            return;
        }
        Local local = LOCAL.get();
        long now = System.nanoTime();
        long slice;
        if (local.depth > 0) {
            // Within its budget an operation never yields; past it, it yields every
            // OLD_SLICE_NANOS.
            if (local.attain(now) < local.operation.budget) {
                return;
            }
            slice = OLD_SLICE_NANOS;
        } else {
            slice = SLICE_NANOS;
        }
        if (now - local.sliceStart < slice) {
            return;
        }
        Thread.yield();
        long resumed = System.nanoTime();
        local.sliceStart = resumed;
        // Time spent yielded is not charged to the operation.
        local.mark = resumed;
    }

    // Enters an operation on the current thread; nested calls fold into the outermost one.
    public static Scope operation() {
        Local local = LOCAL.get();
        if (local.depth == 0) {
            // Only the outermost entry resets the budget; nested entries share it.
            local.single.attained = 0;
        }
        return local.enter(local.single);
    }

    @FunctionalInterface
    public interface Band {
        void run(int band);
    }

    // Service time attained by an operation against its budget.
    public static final class Operation {
        private final long budget;
        private long attained;

        public Operation() {
            this(STREAM_YOUNG_NANOS);
        }

        private Operation(long budget) {
            this.budget = budget;
        }
    }

    public sealed interface Scope extends AutoCloseable permits Local {
        @Override
        void close();
    }

    private static final class Local implements Scope {
        private final Operation single = new Operation(YOUNG_NANOS);
        private Operation operation;
        private int depth;
        private long mark;
        private long sliceStart = System.nanoTime();
        private int helpDepth;
        // POSTED value and sequence bound of this thread's last fruitless help() scan.
        private long idlePosted = -1;
        private long idleBefore;
        private boolean counted;
        // True on pool threads; their parks are not compensated.
        private boolean helper;

        private Scope enter(Operation operation) {
            if (depth++ == 0) {
                this.operation = operation;
                mark = System.nanoTime();
                ACTIVE.incrementAndGet();
                // An Operation already past its budget is never counted as young.
                if (operation.attained < operation.budget) {
                    counted = true;
                    YOUNG_ACTIVE.incrementAndGet();
                }
            }
            return this;
        }

        private long attain(long now) {
            Operation op = operation;
            op.attained += now - mark;
            mark = now;
            // The counted flag makes YOUNG_ACTIVE drop exactly once per operation.
            if (counted && op.attained >= op.budget) {
                counted = false;
                YOUNG_ACTIVE.decrementAndGet();
            }
            return op.attained;
        }

        private boolean young(long now) {
            // Only virtual threads count as young, so platform threads always use the short spin.
            return depth > 0 && operation.attained + (now - mark) < operation.budget && Thread.currentThread().isVirtual();
        }

        // Time spent parked is not charged to the operation.
        private void pauseAt(long now) {
            if (depth > 0) {
                attain(now);
            }
        }

        private void resumeAt(long now) {
            mark = now;
            sliceStart = now;
        }

        @Override
        public void close() {
            if (--depth == 0) {
                attain(System.nanoTime());
                operation = null;
                ACTIVE.decrementAndGet();
                if (counted) {
                    counted = false;
                    YOUNG_ACTIVE.decrementAndGet();
                }
            }
        }
    }

    // An item on the board: a batch of bands or a single deferred task.
    private sealed interface Work permits Batch, Pending {
        boolean runOne();

        // Items still available to claim.
        int unclaimed();
    }

    // Number of bands to split work into: one per 512 KiB of work, bounded by units and the helpers available.
    public static int bands(int units, long work) {
        if (BAND_HELPERS == 0 || work < 524288L || units < 2) {
            return 1;
        }
        // Worked example: work of 2 MiB gives 2097152 / 524288 = 4 bands, within 8 when
        // BAND_HELPERS is 7. Work of 600000 gives at least 2.
        return (int) Math.min(units, Math.min(BAND_HELPERS + 1L, Math.max(2L, work / 524288L)));
    }

    // First unit of the given band when units are split evenly across bands.
    public static int start(int band, int bands, int units) {
        // The long product avoids int overflow. For 10 units in 3 bands, the bands start at 0, 3
        // and 6, and start(3, 3, 10) gives the end, 10.
        return (int) ((long) band * units / bands);
    }

    // Runs body for every band, posting the bands to the helpers when there is more than one and the
    // pool has helpers; otherwise runs them inline.
    public static void run(int bands, Band body) {
        checkpoint();
        if (bands > 1 && HELPERS != 0) {
            execute(new Batch(bands, body, Batch.JOIN));
        } else {
            runInline(bands, body);
        }
    }

    // Posts task to the helpers; join() runs it inline if no helper has claimed it yet.
    public static <T> Pending<T> submit(Callable<? extends T> task) {
        checkpoint();
        Pending<T> pending = new Pending<>(task);
        // With no helpers the task is never posted, and join runs it inline.
        if (HELPERS > 0) {
            pending.posted = true;
            BOARD.offer(pending);
            POSTED.incrementAndGet();
            signal(1);
        }
        return pending;
    }

    public static Pending<Void> start(Runnable body) {
        return submit(() -> {
            body.run();
            return null;
        });
    }

    private static void runInline(int bands, Band body) {
        if (bands == 1) {
            body.run(0);
            return;
        }
        Failure failures = null;
        for (int band = 0; band < bands; band++) {
            try {
                body.run(band);
            } catch (Throwable failure) {
                // Every band runs even after an earlier one fails, and all failures are collected.
                failures = new Failure(band, failure, failures);
            }
        }
        Failure.rethrowFirst(failures);
    }

    private static void execute(Batch batch) {
        boolean staged = batch.kind == Batch.PIPELINE;
        if (staged) {
            // Band 0 is reserved for the caller, which runs it first in runStages; helpers start
            // claiming from 1.
            batch.next = 1;
        }
        BOARD.offer(batch);
        POSTED.incrementAndGet();
        // The caller runs bands itself, so one fewer helper is needed.
        signal(batch.count - 1);
        if (staged) {
            batch.runStages();
        } else {
            batch.runAll();
        }
        // The caller can claim no more bands here, but helpers may still be running theirs, hence
        // await.
        BOARD.remove(batch);
        batch.await();
        batch.rethrow();
    }

    private static void rethrow(Throwable failure) {
        switch (failure) {
            case null -> {}
            // Unchecked throwables pass through unchanged; checked ones are wrapped.
            case RuntimeException exception -> throw exception;
            case Error error -> throw error;
            default -> throw new IllegalStateException("codec task failed", failure);
        }
    }

    // One waiting step: helps with eligible work, spins briefly, then parks.
    private static void pause(Object blocker, long since, long before, boolean batch) {
        if (help(before)) {
            return;
        }
        long now = System.nanoTime();
        Local local = LOCAL.get();
        // A young batch waiter on a virtual thread spins up to 2 ms; all others spin 50 µs.
        if (now - since < (batch && local.young(now) ? YOUNG_SPIN_NANOS : SPIN_NANOS)) {
            Thread.onSpinWait();
            return;
        }
        local.pauseAt(now);
        // A parked non-helper platform thread frees a slot for one extra helper.
        boolean compensated = !local.helper && !Thread.currentThread().isVirtual();
        // The limit grows by one however many threads park, so only the first parker signals, and
        // only if work is waiting.
        if (compensated && PARKED.getAndIncrement() == 0 && !BOARD.isEmpty()) {
            signal(1);
        }
        LockSupport.park(blocker);
        if (compensated) {
            PARKED.decrementAndGet();
        }
        local.resumeAt(System.nanoTime());
    }

    // Number of helpers allowed to run work at once.
    private static int limit() {
        // For example, 7 helpers with one parked thread and 3 blocked give 7 + 1 + 3 = 11.
        return HELPERS
                + (PARKED.get() > 0 ? 1 : 0)
                + Math.min(BLOCKED.get(), HELPERS);
    }

    // Runs one eligible item from the board: a join batch, or this thread's own task posted before
    // `before`. Skips the scan when nothing changed since the last fruitless one.
    private static boolean help(long before) {
        if (!BOARD.isEmpty()) {
            Local local = LOCAL.get();
            // Helping runs work that may itself wait and help, so nesting is capped at two levels
            // to bound stack depth.
            if (local.helpDepth >= 2) {
                return false;
            }
            long posted = POSTED.get();
            if (posted == local.idlePosted && before == local.idleBefore) {
                return false;
            }
            Thread self = Thread.currentThread();
            local.helpDepth++;
            try {
                for (Work work : BOARD) {
                    switch (work) {
                        case Batch batch -> {
                            if (batch.kind == Batch.JOIN && batch.runOne()) {
                                return true;
                            }
                        }
                        case Pending<?> pending -> {
                            // A waiter only runs its own tasks posted before the item it waits on,
                            // identified by the sequence bound.
                            if (pending.owner == self && pending.sequence < before && pending.runOne()) {
                                BOARD.remove(pending);
                                return true;
                            }
                        }
                    }
                }
                local.idlePosted = posted;
                local.idleBefore = before;
                return false;
            } finally {
                local.helpDepth--;
            }
        }
        return false;
    }

    // Wakes up to two idle helpers and starts new ones for the rest of the wanted count, within limit().
    private static void signal(int count) {
        int limit = limit();
        if (idleCount == 0 && started >= limit) {
            return;
        }
        int want = Math.min(count, limit);
        want -= wake(Math.min(want, 2));
        // Idle helpers beyond the two woken are reached through the wake chain in sleep, so no
        // thread is spawned for them.
        want -= idleCount;
        if (want <= 0) {
            return;
        }
        int spawn;
        int base;
        synchronized (LOCK) {
            // Slots are reserved under the lock before any thread starts, so concurrent signals
            // cannot overshoot limit.
            spawn = Math.min(want, limit - started);
            if (spawn > 0) {
                started += spawn;
                base = created;
                created += spawn;
            } else {
                base = 0;
            }
        }
        for (int index = 0; index < spawn; index++) {
            try {
                // created only grows, so worker names are not reused after threads exit.
                new Helper(base + index + 1).thread.start();
            } catch (Throwable failure) {
                // The thread could not be started: give back its slot.
                synchronized (LOCK) {
                    started--;
                }
            }
        }
    }

    private static int wake(int limit) {
        Helper first = null;
        Helper second = null;
        int woken = 0;
        synchronized (LOCK) {
            // IDLE is used as a stack, so the most recently idled helper is woken first.
            for (Helper helper; woken < limit
                    && (helper = IDLE.pollFirst()) != null; woken++) {
                // The flag is set under the lock before the unpark, so sleep sees the wake even if
                // the unpark comes first.
                helper.woken = true;
                if (woken == 0) {
                    first = helper;
                } else {
                    second = helper;
                }
            }
            if (woken > 0) {
                // idleCount mirrors IDLE.size for reads without the lock.
                idleCount = IDLE.size();
            }
        }
        if (first != null) {
            LockSupport.unpark(first.thread);
        }
        if (second != null) {
            LockSupport.unpark(second.thread);
        }
        return woken;
    }

    private static final class Helper implements Runnable {
        private final Thread thread;
        private volatile boolean woken;

        Helper(int index) {
            thread = Thread.ofPlatform().name("smalt-worker-" + index).daemon(true)
                    .inheritInheritableThreadLocals(false).unstarted(this);
            thread.setContextClassLoader(ParallelBands.class.getClassLoader());
        }

        @Override
        public void run() {
            // Pool threads are marked so their parks do not compensate.
            LOCAL.get().helper = true;
            boolean exited = false;
            try {
                do {
                    drain();
                } while (sleep());
                exited = true;
            } finally {
                // A normal exit already released the slot in sleep; this path covers a helper
                // ending on an exception.
                if (!exited) {
                    synchronized (LOCK) {
                        IDLE.remove(this);
                        idleCount = IDLE.size();
                        started--;
                    }
                }
            }
        }

        // Runs board items while the busy count stays below limit(); exhausted items are removed.
        private static void drain() {
            for (Work work; (work = BOARD.peek()) != null && BUSY.get() < limit(); ) {
                BUSY.incrementAndGet();
                boolean removed;
                try {
                    // A false runOne means nothing is left to claim, so the item leaves the board.
                    removed = !work.runOne();
                } finally {
                    BUSY.decrementAndGet();
                }
                if (removed) {
                    BOARD.remove(work);
                }
            }
        }

        // Parks the helper for up to IDLE_NANOS; returns false once it times out with no work, ending the thread.
        private boolean sleep() {
            synchronized (LOCK) {
                woken = false;
                IDLE.addFirst(this);
                idleCount = IDLE.size();
            }
            // Work posted before this helper registered as idle would otherwise be missed.
            if (BOARD.peek() != null && BUSY.get() < limit()) {
                synchronized (LOCK) {
                    // If wake already took this helper off IDLE and counted it, it must not be
                    // removed again.
                    if (!woken && IDLE.remove(this)) {
                        idleCount = IDLE.size();
                    }
                }
                return true;
            }
            long deadline = System.nanoTime() + IDLE_NANOS;
            while (!woken) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    // The timeout is rechecked under the lock, because a wake may have arrived
                    // after the last park.
                    synchronized (LOCK) {
                        if (woken) {
                            break;
                        }
                        IDLE.remove(this);
                        idleCount = IDLE.size();
                        // A helper that times out while work is on the board stays alive but no
                        // longer counts as idle.
                        if (BOARD.peek() != null) {
                            return true;
                        }
                        started--;
                        return false;
                    }
                }
                LockSupport.parkNanos(this, left);
                // A pending interrupt would make parkNanos return at once; clearing it avoids a
                // busy loop.
                Thread.interrupted();
            }
            // Pass the wake on while the head item still has more than one unclaimed part.
            Work work = BOARD.peek();
            // Each woken helper wakes up to two more while the head item still has parts left,
            // spreading a wake across the pool.
            if (work != null && idleCount != 0 && work.unclaimed() > 1) {
                wake(2);
            }
            return true;
        }
    }

    private static final class Batch implements Work {
        static final int JOIN = 0;
        static final int PIPELINE = 2;

        private static final VarHandle NEXT;
        private static final VarHandle REMAINING;
        private static final VarHandle FINISHED;
        private static final VarHandle FAILURES;

        static {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                NEXT = lookup.findVarHandle(Batch.class, "next", int.class);
                REMAINING = lookup.findVarHandle(Batch.class, "remaining", int.class);
                FINISHED = lookup.findVarHandle(Batch.class, "finished", int.class);
                FAILURES = lookup.findVarHandle(Batch.class, "failures", Failure.class);
            } catch (ReflectiveOperationException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }

        private final int count;
        private final Band body;
        private final int kind;
        private final Thread caller;
        private final long sequence;
        private volatile int next;
        private volatile int remaining;
        // Bit i is set once pipeline band i has completed.
        private volatile int finished;
        private volatile Failure failures;

        Batch(int count, Band body, int kind) {
            this.count = count;
            this.body = body;
            this.kind = kind;
            this.caller = Thread.currentThread();
            this.remaining = count;
            this.sequence = SEQUENCE.incrementAndGet();
        }

        @Override
        public int unclaimed() {
            return Math.max(0, count - next);
        }

        @Override
        public boolean runOne() {
            // Cheap check before the atomic claim.
            if (next >= count) {
                return false;
            }
            // Concurrent claims can push next past count; unclaimed clamps that to zero.
            int band = (int) NEXT.getAndAdd(this, 1);
            if (band >= count) {
                return false;
            }
            runTask(band);
            return true;
        }

        private void runTask(int band) {
            try {
                try {
                    body.run(band);
                } catch (Throwable failure) {
                    fail(band, failure);
                }
            } finally {
                if (kind == PIPELINE) {
                    // The stage bit is set before remaining drops, so a caller that sees the band
                    // as done also sees its bit.
                    FINISHED.getAndBitwiseOr(this, 1 << band);
                }
                boolean last =
                        (int) REMAINING.getAndAdd(this, -1) == 1;
                // A pipeline caller is unparked after every band so it can claim the next stage. A
                // join caller is unparked only by the last band.
                if ((last || kind == PIPELINE) && Thread.currentThread() != caller) {
                    LockSupport.unpark(caller);
                }
            }
        }

        void runAll() {
            while (runOne()) {}
        }

        // Stage i is claimed only after all earlier stages have finished.
        void runStages() {
            runTask(0);
            long since = 0;
            boolean interrupted = false;
            for (int stage; (stage = next) < count; ) {
                // Mask of all earlier stages; stage 3 gives 0b111, so bands 0 to 2 must have
                // finished. Because finished is an int bitset, a pipeline must have at most 32
                // bands.
                int below = (1 << stage) - 1;
                if ((finished & below) == below) {
                    // Only the thread whose compare-and-set wins runs the stage; a loser loops and
                    // reads next again.
                    if (NEXT.compareAndSet(this, stage, stage + 1)) {
                        runTask(stage);
                    }
                    // Progress restarts the spin window, so the next wait spins again before
                    // parking.
                    since = 0;
                    continue;
                }
                if (since == 0) {
                    since = System.nanoTime();
                }
                pause(this, since, sequence, true);
                // An interrupt does not end the wait; it is restored once the wait is over.
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        void fail(int band, Throwable failure) {
            Failure head;
            do {
                head = failures;
            } while (!FAILURES.compareAndSet(this, head, new Failure(band, failure, head)));
        }

        void await() {
            if (remaining == 0) {
                return;
            }
            long since = System.nanoTime();
            boolean interrupted = false;
            while (remaining != 0) {
                pause(this, since, sequence, true);
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        void rethrow() {
            Failure.rethrowFirst(failures);
        }
    }

    private record Failure(int band, Throwable failure, Failure next) {
        // Rethrows the failure of the lowest band, with distinct other failures added as suppressed.
        static void rethrowFirst(Failure head) {
            if (head == null) {
                return;
            }
            int count = 0;
            for (Failure node = head; node != null; node = node.next()) {
                count++;
            }
            Failure[] all = new Failure[count];
            int index = 0;
            for (Failure node = head; node != null; node = node.next()) {
                all[index++] = node;
            }
            // Nodes are linked newest first, so sorting by band makes the lowest band's failure
            // the one thrown.
            Arrays.sort(all, (left, right) -> Integer.compare(left.band(), right.band()));
            Throwable first = all[0].failure();
            for (int candidate = 1; candidate < count; candidate++) {
                Throwable suppressed = all[candidate].failure();
                boolean seen = false;
                // Failures are compared by identity. This also keeps first from being added to
                // itself, which addSuppressed rejects.
                for (int known = 0; known < candidate && !seen; known++) {
                    seen = all[known].failure() == suppressed;
                }
                if (!seen) {
                    first.addSuppressed(suppressed);
                }
            }
            rethrow(first);
        }
    }

    public static final class Pending<T> implements Work {
        private static final VarHandle STATE;

        static {
            try {
                STATE = MethodHandles.lookup().findVarHandle(Pending.class, "state", int.class);
            } catch (ReflectiveOperationException exception) {
                throw new ExceptionInInitializerError(exception);
            }
        }

        private final Thread owner;
        private final long sequence;
        private Callable<? extends T> task;
        private boolean posted;
        // 0 pending, 1 running, 2 done, 3 canceled.
        private volatile int state;
        private volatile Thread waiter;
        private T result;
        private Throwable failure;

        private Pending(Callable<? extends T> task) {
            this.task = task;
            this.owner = Thread.currentThread();
            this.sequence = SEQUENCE.incrementAndGet();
        }

        @Override
        public int unclaimed() {
            return 1;
        }

        @Override
        public boolean runOne() {
            if (state != 0 || !STATE.compareAndSet(this, 0, 1)) {
                return false;
            }
            Callable<? extends T> body = task;
            // The callable is dropped once claimed, so it is not kept alive after it runs.
            task = null;
            try {
                result = body.call();
            } catch (Throwable throwable) {
                failure = throwable;
            } finally {
                // The volatile write publishes result and failure to the thread that reads state.
                state = 2;
                Thread parked = waiter;
                if (parked != null && parked != Thread.currentThread()) {
                    LockSupport.unpark(parked);
                }
            }
            return true;
        }

        public T join() {
            checkpoint();
            // If no helper has claimed the task, it runs here and leaves the board; otherwise this
            // waits for it.
            if (runOne() && posted) {
                BOARD.remove(this);
            }
            awaitDone();
            if (failure != null) {
                rethrow(failure);
            }
            if (state == 3) {
                throw new IllegalStateException("codec task canceled");
            }
            return result;
        }

        public void cancel() {
            // Cancel succeeds only before the task starts; otherwise it waits for the running or
            // finished task.
            if (STATE.compareAndSet(this, 0, 3)) {
                task = null;
                if (posted) {
                    BOARD.remove(this);
                }
            } else {
                awaitDone();
            }
        }

        private void awaitDone() {
            if (state >= 2) {
                return;
            }
            // The waiter is published before state is re-read, and the runner writes state before
            // reading waiter. Both are volatile, so either this loop sees state 2 or the runner
            // sees the waiter and unparks it.
            waiter = Thread.currentThread();
            long since = System.nanoTime();
            boolean interrupted = false;
            while (state < 2) {
                pause(this, since, sequence, false);
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
            waiter = null;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
