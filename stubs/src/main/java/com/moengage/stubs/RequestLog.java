// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The requests the stub server answered, in order, with waiting and listeners. */
final class RequestLog {

    private final List<RecordedRequest> requests = new ArrayList<>();
    private final List<Consumer<RecordedRequest>> listeners = new CopyOnWriteArrayList<>();

    void add(RecordedRequest request) {
        synchronized (this) {
            requests.add(request);
            notifyAll();
        }
        for (Consumer<RecordedRequest> listener : listeners) listener.accept(request);
    }

    void listen(Consumer<RecordedRequest> listener) {
        listeners.add(listener);
    }

    /** The requests whose path starts with pathPrefix ("" for all). */
    synchronized List<RecordedRequest> matching(String pathPrefix) {
        List<RecordedRequest> out = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.path().startsWith(pathPrefix)) out.add(r);
        return out;
    }

    /** Waits until count requests on pathPrefix were answered; returns them, or throws on timeout. */
    synchronized List<RecordedRequest> await(String pathPrefix, int count, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<RecordedRequest> found = matching(pathPrefix);
            if (found.size() >= count) return found;
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new IllegalStateException("expected " + count + " request(s) on " + pathPrefix
                        + " within " + timeoutMillis + " ms, got " + found.size());
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized void clear() {
        requests.clear();
    }
}
