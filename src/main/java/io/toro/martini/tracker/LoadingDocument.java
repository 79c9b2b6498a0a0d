/*
 * Wraps a stored document so every field but the states is read straight from it, while the states
 * are fetched from the repository by the document's internal id. The fetch is memoized, so only
 * the first call to states reaches the repository and later calls return that same list.
 */
package io.toro.martini.tracker;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A stored document whose states are loaded through the repository once, the first time they are
 * asked for.
 */
public final class LoadingDocument implements Document
    {
    private final Document document;
    /**
     * Guava's memoizing supplier: the first get runs the repository lookup and keeps its result,
     * and later gets return the kept list.
     */
    private final Supplier<List<State>> states;

    private LoadingDocument(Document document, TrackerRepository trackerRepo)
        {
        this.document = checkNotNull(document, "null document");
        checkNotNull(trackerRepo, "null trackerRepo");
        // The lambda captures the wrapped document, so the lookup uses its internal id at the
        // first states call, not at construction.
        this.states = Suppliers.memoize(() -> trackerRepo.findStatesByInternalId(document.internalId()));
        }

    /**
     * Returns the Document interface, so callers cannot tell a loading document from any other.
     */
    public static Document create(Document document, TrackerRepository trackerRepo)
        {
        return new LoadingDocument(document, trackerRepo);
        }

    @Override
    public String internalId()
        {
        return document.internalId();
        }

    @Override
    public String externalId()
        {
        return document.externalId();
        }

    @Override
    public String senderId()
        {
        return document.senderId();
        }

    @Override
    public String receiverId()
        {
        return document.receiverId();
        }

    @Override
    public String username()
        {
        return document.username();
        }

    @Override
    public Type type()
        {
        return document.type();
        }

    /**
     * The test theStatesAreLoadedOnce checks that two calls here hit the repository only once.
     */
    @Override
    public List<State> states()
        {
        return states.get();
        }
    }
