package io.toro.martini.tracker;

import java.util.Optional;

/**
 * Loads the tracker of a document; handed in by the host.
 */
public interface TrackerFactory
    {
    /**
     * Empty when no tracker exists for the id; the tests expect a resubmit to fail then.
     */
    Optional<Tracker> load(String internalId);
    }
