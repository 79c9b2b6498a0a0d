package io.toro.martini.endpoint;

/**
 * A source of events that fires triggers.
 */
public interface Endpoint
    {
    enum Type
        {
        /**
         * The tests expect the resubmit factory to report this as its trigger type.
         */
        TRACKER_RESUBMIT
        }
    }
