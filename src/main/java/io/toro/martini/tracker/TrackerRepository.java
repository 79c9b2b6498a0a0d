package io.toro.martini.tracker;

import java.util.List;
import java.util.Optional;

/**
 * The host's store of tracked documents and their states.
 */
public interface TrackerRepository
    {
    /**
     * Empty for an unknown id; the tests expect such a resubmit to end in
     * DocumentNotFoundException.
     */
    Optional<Document> findDocumentByInternalId(String internalId);

    List<Document.State> findStatesByInternalId(String internalId);
    }
