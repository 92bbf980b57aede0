// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.util.ArrayList;
import java.util.List;

/** Failure injection: answer a status with a body for the next few requests on a path. */
final class Failures {

    /** An injected answer; remaining counts the requests it still applies to. */
    static final class Rule {
        final String pathPrefix;
        final int status;
        final String body;
        int remaining;

        Rule(String pathPrefix, int status, String body, int remaining) {
            this.pathPrefix = pathPrefix;
            this.status = status;
            this.body = body;
            this.remaining = remaining;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    synchronized void add(String pathPrefix, int status, String body, int times) {
        rules.add(new Rule(pathPrefix, status, body, times));
    }

    /** The first rule for this path, used up by one, or null. */
    synchronized Rule take(String path) {
        for (Rule rule : rules) {
            if (path.startsWith(rule.pathPrefix)) {
                if (--rule.remaining <= 0) rules.remove(rule);
                return rule;
            }
        }
        return null;
    }

    synchronized void clear() {
        rules.clear();
    }
}
