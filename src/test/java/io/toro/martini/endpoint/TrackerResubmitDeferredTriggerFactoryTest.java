/*
 * Exercises the resubmit factory against an in-memory store that acts as both tracker loader and
 * repository. Before each test, doc-1 is stored with three invoice states. The tests cover lookup
 * by type and state, the values handed to triggers, errors for unknown ids, stop and close,
 * isolation of failing triggers, temp file handling and one-time state loading. Triggers built
 * from count add to the shared fired counter, so fired staying 0 proves that nothing fired.
 */
package io.toro.martini.endpoint;

import com.google.common.io.CharStreams;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.DocumentNotFoundException;
import io.toro.martini.tracker.InMemoryTrackerStore;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleDocument;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleState;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleTracker;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleType;
import io.toro.martini.tracker.LoadingDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackerResubmitDeferredTriggerFactoryTest
    {
    private static final Document.Type INVOICE = new SimpleType("invoice", "Invoice");
    /**
     * Matches state name "Received" of type "invoice"; the null-uid state and the uid 1 state both
     * carry that name.
     */
    private static final TrackerResubmitEndpoint RECEIVED = new TrackerResubmitEndpoint("invoice", "Received");

    private final InMemoryTrackerStore store = new InMemoryTrackerStore();
    /**
     * JUnit Jupiter makes a new test instance per method by default, so every test gets an empty
     * store and a factory with no triggers.
     */
    private final TrackerResubmitDeferredTriggerFactory factory = new TrackerResubmitDeferredTriggerFactory(store, store);
    private final AtomicInteger fired = new AtomicInteger();

    @BeforeEach
    void addDocument()
        {
        // The state without a uid comes first, so every resubmit of state 1 has to skip it.
        store.add(new SimpleDocument("doc-1", "INV-1", "acme", "globex", "alice", INVOICE, List.of(
                state(null, "Received", "<old/>"), state(1L, "Received", "<a/>"), state(2L, "Sent", "<b/>"))));
        }

    /**
     * Every state gets the file name inv.xml, the prefix tempContentFiles counts temp files by.
     */
    private static SimpleState state(Long uid, String name, String content)
        {
        return new SimpleState(uid, name, "inv.xml", content.getBytes());
        }

    /**
     * Has the shape of Trigger<Void>.fire, so this::count can be registered directly.
     */
    private Void count(Context context)
        {
        fired.incrementAndGet();
        return null;
        }

    /**
     * Wraps IOException because Trigger.fire declares no checked exceptions, so trigger lambdas
     * can call this.
     */
    private static String read(Path file)
        {
        try
            {
            return Files.readString(file);
            }
        catch (IOException e)
            {
            throw new UncheckedIOException(e);
            }
        }

    /**
     * Only the exact pair that was registered is found: the same type with another state is not,
     * and neither is the same state with another type.
     */
    @Test
    void registeredTriggersAreFoundByDocumentTypeAndStateName()
        {
        factory.create(RECEIVED, this::count);

        assertTrue(factory.hasResubmitService("invoice", "Received"));
        assertFalse(factory.hasResubmitService("invoice", "Sent"));
        assertFalse(factory.hasResubmitService("order", "Received"));
        }

    /**
     * The file is read inside the trigger, since aResubmitLeavesNoTempFileBehind expects it to be
     * gone once the resubmit returns.
     */
    @Test
    void resubmitFiresTheTriggerWithTheDocumentValuesAndEveryContentView() throws IOException
        {
        final AtomicReference<Map<String, Object>> seen = new AtomicReference<>();
        final AtomicReference<String> fileText = new AtomicReference<>();
        factory.create(RECEIVED, context ->
            {
            seen.set(context.asMap());
            fileText.set(read((Path) seen.get().get("file")));
            return null;
            });
        // A "Sent" trigger is also registered, and fired must stay 0, showing that resubmitting
        // state 1 fires only "Received" triggers.
        factory.create(new TrackerResubmitEndpoint("invoice", "Sent"), this::count);

        factory.invokeResubmitService("doc-1", 1L);

        final Map<String, Object> values = seen.get();
        // "$trackerId" must equal the internal id, and stateId must be 1L, the uid asked for.
        Map.of("internalId", "doc-1", "$trackerId", "doc-1", "externalId", "INV-1", "senderId", "acme",
                "receiverId", "globex", "userName", "alice", "documentType", INVOICE, "documentTypeId", "invoice",
                "stateId", 1L, "stateName", "Received")
                .forEach((key, value) -> assertEquals(value, values.get(key), key));
        assertEquals(new SimpleTracker("doc-1"), values.get("$tracker"));
        // "<a/>" rather than "<old/>" proves the state is chosen by uid 1, not by the first state
        // named "Received".
        assertEquals("<a/>", values.get("content"));
        assertEquals("<a/>", new String((byte[]) values.get("bytes")));
        assertEquals("<a/>", new String(((InputStream) values.get("inputStream")).readAllBytes()));
        // The same content must come back from each view: string, bytes, input stream, reader and
        // file.
        assertEquals("<a/>", CharStreams.toString((Reader) values.get("reader")));
        assertEquals("<a/>", fileText.get());
        assertEquals(0, fired.get());
        }

    @Test
    void resubmitFailsForAnUnknownDocumentStateOrTracker()
        {
        factory.create(RECEIVED, this::count);
        // Trackers come from an empty store while documents come from the filled one, so doc-1 is
        // found but its tracker is not.
        final TrackerResubmitDeferredTriggerFactory withoutTrackers =
                new TrackerResubmitDeferredTriggerFactory(new InMemoryTrackerStore(), store);
        withoutTrackers.create(RECEIVED, this::count);

        // Three failure paths: unknown document, unknown state uid, missing tracker; each must
        // throw before any trigger fires, as the final assertion checks.
        assertThrows(DocumentNotFoundException.class, () -> factory.invokeResubmitService("doc-9", 1L));
        assertEquals("The state '9' was not found in the document 'doc-1'",
                assertThrows(RuntimeException.class, () -> factory.invokeResubmitService("doc-1", 9L)).getMessage());
        assertEquals("Unable to load tracker from id 'doc-1'",
                assertThrows(RuntimeException.class, () -> withoutTrackers.invokeResubmitService("doc-1", 1L)).getMessage());
        assertEquals(0, fired.get());
        }

    @Test
    void stopRemovesTheTriggerAndRunsTheCallbackOnce()
        {
        final DeferredTrigger<Void> trigger = factory.create(RECEIVED, this::count);
        final AtomicInteger stops = new AtomicInteger();

        // The second stop must not run the callback again, and the resubmit after stopping must
        // fire nothing.
        trigger.stop(stops::incrementAndGet);
        trigger.stop(stops::incrementAndGet);
        factory.invokeResubmitService("doc-1", 1L);

        assertEquals(1, stops.get());
        assertFalse(factory.hasResubmitService("invoice", "Received"));
        assertEquals(0, fired.get());
        }

    @Test
    void theContextHoldsAValueOfEveryDeclaredTypeForTheResubmitTriggerType()
        {
        // Declared as a raw Class map, so each value is checked with isInstance against its key's
        // declared type.
        final Map<String, Class> types = factory.getContextTypeMap();
        final AtomicReference<Map<String, Object>> seen = new AtomicReference<>();
        factory.create(RECEIVED, context ->
            {
            seen.set(context.asMap());
            types.forEach((key, type) -> assertTrue(type.isInstance(seen.get().get(key)), key));
            return null;
            });

        factory.invokeResubmitService("doc-1", 1L);

        // The key sets must be equal: the context may hold no undeclared key, and no declared key
        // may be missing.
        assertEquals(seen.get().keySet(), types.keySet());
        assertEquals(Endpoint.Type.TRACKER_RESUBMIT, factory.getTriggerType());
        }

    @Test
    void closeClearsEveryTrigger()
        {
        factory.create(RECEIVED, this::count);
        factory.create(new TrackerResubmitEndpoint("invoice", "Sent"), this::count);

        // After close, resubmitting fires nothing and neither endpoint is registered.
        factory.close();
        factory.invokeResubmitService("doc-1", 1L);

        assertFalse(factory.hasResubmitService("invoice", "Received"));
        assertFalse(factory.hasResubmitService("invoice", "Sent"));
        assertEquals(0, fired.get());
        }

    /**
     * Both triggers count and then throw; fired reaching 2 shows the second still ran after the
     * first threw.
     */
    @Test
    void aFailingTriggerDoesNotStopTheOthers()
        {
        // Each trigger fails after counting, so whichever runs first, the second must still run.
        for (int i = 0; i < 2; i++)
            factory.create(RECEIVED, context ->
                {
                count(context);
                throw new IllegalStateException("failing trigger");
                });

        factory.invokeResubmitService("doc-1", 1L);

        assertEquals(2, fired.get());
        }

    /**
     * Trace: the first resubmit fires both triggers (the stopping one removes itself and counts 1,
     * the other counts 2), and the second resubmit fires only the other (3). A total below 3 would
     * mean stopping during firing skipped a trigger.
     */
    @Test
    void aTriggerThatStopsWhileFiringDoesNotStopTheOthers()
        {
        final AtomicReference<DeferredTrigger<Void>> stopping = new AtomicReference<>();
        stopping.set(factory.create(RECEIVED, context ->
            {
            stopping.get().stop(() -> {});
            return count(context);
            }));
        factory.create(RECEIVED, this::count);

        factory.invokeResubmitService("doc-1", 1L);
        factory.invokeResubmitService("doc-1", 1L);

        assertEquals(3, fired.get());
        }

    /**
     * The trigger deletes the file and then reads "file" again; getting "<a/>" means the second
     * read produced a readable file.
     */
    @Test
    void aDeletedTempFileIsMadeAgain()
        {
        final AtomicReference<String> textAfterDelete = new AtomicReference<>();
        factory.create(RECEIVED, context ->
            {
            final Map<String, Object> values = context.asMap();
            try
                {
                Files.delete((Path) values.get("file"));
                }
            catch (IOException e)
                {
                throw new UncheckedIOException(e);
                }
            textAfterDelete.set(read((Path) values.get("file")));
            return null;
            });

        factory.invokeResubmitService("doc-1", 1L);

        assertEquals("<a/>", textAfterDelete.get());
        }

    /**
     * Counts entries in the system temp directory whose names start with inv.xml; comparing before
     * and after shows whether a resubmit left a file behind.
     */
    private static long tempContentFiles() throws IOException
        {
        try (final Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir"))))
            {
            return files.filter(file -> file.getFileName().toString().startsWith("inv.xml")).count();
            }
        }

    /**
     * The "Sent" trigger sets fired to the content length: "<b/>" has length 4, which proves it
     * got state 2.
     */
    @Test
    void aResubmitLeavesNoTempFileBehind() throws IOException
        {
        final AtomicReference<Path> file = new AtomicReference<>();
        factory.create(RECEIVED, context ->
            {
            file.set((Path) context.asMap().get("file"));
            return null;
            });
        factory.create(new TrackerResubmitEndpoint("invoice", "Sent"), context ->
            {
            fired.set(((String) context.asMap().get("content")).length());
            return null;
            });
        final long before = tempContentFiles();

        factory.invokeResubmitService("doc-1", 1L);
        factory.invokeResubmitService("doc-1", 2L);

        assertTrue(file.get().getFileName().toString().startsWith("inv.xml"));
        assertFalse(Files.exists(file.get()));
        assertEquals(4, fired.get());
        assertEquals(before, tempContentFiles());
        }

    /**
     * A supplier giving a null state must produce an empty array rather than null or an exception.
     */
    @Test
    void aNullStateGivesNoBytes()
        {
        assertEquals(0, new StateAsBytesSupplier(() -> null).get().length);
        }

    /**
     * The overriding store counts repository loads; doc-1 is copied into it, wrapped in a
     * LoadingDocument, and states is called twice.
     */
    @Test
    void theStatesAreLoadedOnce()
        {
        final AtomicInteger loads = new AtomicInteger();
        final InMemoryTrackerStore countingStore = new InMemoryTrackerStore()
            {
            @Override
            public List<Document.State> findStatesByInternalId(String internalId)
                {
                loads.incrementAndGet();
                return super.findStatesByInternalId(internalId);
                }
            };
        countingStore.add(store.findDocumentByInternalId("doc-1").orElseThrow());
        final Document document = LoadingDocument.create(countingStore.findDocumentByInternalId("doc-1").orElseThrow(),
                countingStore);

        document.states();

        // Three states from the second call but only one load shows the first result was reused.
        assertEquals(3, document.states().size());
        assertEquals(1, loads.get());
        }
    }
