/*
 * Creates resubmit triggers for tracker endpoints and registers them by document type and state
 * name. create adds each trigger under its key, and the trigger removes itself when it is stopped.
 * invokeResubmitService loads the document, picks the state by uid and loads the tracker. It then
 * passes all three to every trigger registered under the matching key. close drops every
 * registration at once.
 */
package io.toro.martini.endpoint;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.DocumentNotFoundException;
import io.toro.martini.tracker.LoadingDocument;
import io.toro.martini.tracker.Tracker;
import io.toro.martini.tracker.TrackerFactory;
import io.toro.martini.tracker.TrackerRepository;

import java.util.Map;
import java.util.Objects;

public class TrackerResubmitDeferredTriggerFactory extends BaseDeferredTriggerFactory<TrackerResubmitEndpoint, Void>
    {
    /**
     * Several triggers may share a key. The triggers do not override equals, so each created
     * trigger is a distinct entry.
     */
    private final Multimap<Key, TrackerResubmitDeferredTrigger> triggers;
    private final TrackerFactory trackerFactory;
    private final TrackerRepository trackerRepo;

    public TrackerResubmitDeferredTriggerFactory(TrackerFactory trackerFactory, TrackerRepository trackerRepo)
        {
        super(TrackerResubmitEndpoint.class);
        this.triggers = HashMultimap.create();
        this.trackerFactory = Objects.requireNonNull(trackerFactory, "null trackerFactory");
        this.trackerRepo = Objects.requireNonNull(trackerRepo, "null trackerRepo");
        }
    
    @VisibleForTesting
    Multimap<Key, TrackerResubmitDeferredTrigger> getTriggers()
        {
        // Returns a snapshot, so tests see the registrations as they were at call time and cannot
        // change the live multimap.
        return ImmutableMultimap.copyOf(triggers);
        }

    @Override
    public DeferredTrigger<Void> create(TrackerResubmitEndpoint endpoint, Trigger<Void> delegate)
        {
        Key key = getKey(endpoint);
        // The trigger is an anonymous subclass so that stopping it also deregisters it. Removal
        // runs before the once-only check, so a repeated stop only removes nothing again.
        TrackerResubmitDeferredTrigger trigger = new TrackerResubmitDeferredTrigger(delegate)
            {
            @Override
            public void stop(Runnable callback)
                {
                triggers.remove(key, this);
                super.stop(callback);
                }
            };
        triggers.put(key, trigger);
        return trigger;
        }

    static Key getKey(TrackerResubmitEndpoint endpoint)
        {
        // Both endpoint values must be non-null, because the Key constructor rejects nulls.
        return new Key(endpoint.documentType(), endpoint.documentState());
        }
    
    public boolean hasResubmitService(String documentType, String documentState)
        {
        // The type and state must match exactly. A key built from ("order", "received") finds only
        // triggers created for that same pair.
        return triggers.containsKey(new Key(documentType, documentState));
        }
    
    public void invokeResubmitService(String internalId, long stateId)
        {
        // The found document is wrapped as a LoadingDocument backed by the repository. An unknown
        // id throws DocumentNotFoundException before any trigger runs.
        Document document = trackerRepo.findDocumentByInternalId(internalId)
                .map(d -> LoadingDocument.create(d, trackerRepo))
                .orElseThrow(() -> new DocumentNotFoundException(internalId));
        // States without a uid are skipped. Comparing longValue avoids comparing Long objects by
        // identity, and if two states share a uid, the first one wins.
        Document.State state = document.states().stream()
                .filter(s -> Objects.nonNull(s.uid()) && s.uid().longValue() == stateId)
                .findFirst()
                .orElseThrow(() -> new RuntimeException("The state '" + stateId + "' was not found in the document '" + internalId + "'"));
        // Fails with a RuntimeException when no tracker can be loaded for the same internal id.
        Tracker tracker = trackerFactory.load(internalId)
                .orElseThrow(() -> new RuntimeException("Unable to load tracker from id '" + internalId + "'"));
        // The key pairs the type's id, not its name, with the state's name.
        Key key = new Key(document.type().id(), state.name());
        // When no trigger matches the key, this does nothing and gives no error. A copy is walked,
        // so a trigger that stops while firing does not break the loop for the others.
        ImmutableList.copyOf(triggers.get(key)).forEach(trigger -> trigger.invoke(tracker, document, state));
        }

    public Map<String, Class> getContextTypeMap()
        {
        return TrackerResubmitContext.getTypeMap();
        }

    public Endpoint.Type getTriggerType()
        {
        return Endpoint.Type.TRACKER_RESUBMIT;
        }

    /**
     * Only forgets the registrations. The triggers are not stopped, and their stop callbacks do
     * not run.
     */
    public void close()
        {
        triggers.clear();
        }
    
    /**
     * A value key built from document type and state name. equals and hashCode use both fields, so
     * keys built separately with the same pair find the same entries.
     */
    static class Key
        {
        private final String documentType;
        private final String documentState;
        
        Key(String documentType, String documentState)
            {
            this.documentType = Objects.requireNonNull(documentType, "null document type");
            this.documentState = Objects.requireNonNull(documentState, "null document state");
            }
        
        @Override
        public String toString()
            {
            return "Key{" +
                    "documentType='" + documentType + "', " +
                    "documentState='" + documentState + "'" +
                    "}";
            }
        
        @Override
        public boolean equals(Object o)
            {
            if (this == o)
                return true;
            
            if (!(o instanceof Key))
                return false;

            final Key otherKey = (Key) o;

            return documentType.equals(otherKey.documentType) && documentState.equals(otherKey.documentState);
            }
        
        @Override
        public int hashCode()
            {
            return Objects.hash(documentType, documentState);
            }
        }
    }
