/*
 * Runs the resubmit factory end to end against an in-memory store: it adds an invoice and an order
 * document, registers one printing and one throwing trigger for received invoices, resubmits an
 * existing and a missing invoice state, then stops both triggers and closes the factory. Each step
 * prints its outcome. The printer saves the temp file path so it can be checked after the resubmit
 * returns.
 */
package io.toro.martini.example;

import io.toro.martini.endpoint.DeferredTrigger;
import io.toro.martini.endpoint.TrackerResubmitDeferredTriggerFactory;
import io.toro.martini.endpoint.TrackerResubmitEndpoint;
import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.InMemoryTrackerStore;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleDocument;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleState;
import io.toro.martini.tracker.InMemoryTrackerStore.SimpleType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the host: fills the in-memory stand-in store, registers resubmit triggers and resubmits
 * document states through the factory, printing what happens.
 */
public final class ResubmitExample
    {
    public static void main(String[] args)
        {
        final InMemoryTrackerStore store = new InMemoryTrackerStore();
        final Document.Type invoice = new SimpleType("invoice", "Invoice");
        // Two invoice states with uids 1 and 2; the resubmit below picks the state by uid 1, not
        // by its name "Received".
        final List<Document.State> invoiceStates = List.of(
                new SimpleState(1L, "Received", "inv.xml", "<invoice id=\"42\"/>".getBytes(StandardCharsets.UTF_8)),
                new SimpleState(2L, "Sent", "inv.xml", "<invoice id=\"42\" sent=\"true\"/>".getBytes(StandardCharsets.UTF_8)));
        store.add(new SimpleDocument("doc-1", "INV-42", "acme", "globex", "alice", invoice, invoiceStates));
        // The order document gets no trigger, so the order lookup below has nothing registered for
        // it.
        store.add(new SimpleDocument("doc-2", "ORD-7", "globex", "acme", "bob", new SimpleType("order", "Order"),
                List.of(new SimpleState(3L, "Received", "order.json", "{\"order\":7}".getBytes(StandardCharsets.UTF_8)))));

        // The same store is passed twice because it implements both TrackerFactory and
        // TrackerRepository, so trackers load only for documents the store holds.
        final TrackerResubmitDeferredTriggerFactory factory = new TrackerResubmitDeferredTriggerFactory(store, store);
        System.out.println("trigger type: " + factory.getTriggerType());

        // A lambda cannot assign a local variable, so the file path is carried out through this
        // reference for the check after the resubmit.
        final AtomicReference<Path> tempFile = new AtomicReference<>();
        final TrackerResubmitEndpoint receivedInvoices = new TrackerResubmitEndpoint("invoice", "Received");
        // Reads each value by key from the context map; the keys match those the factory test
        // asserts, and every value comes back as Object and must be cast.
        final DeferredTrigger<Void> printer = factory.create(receivedInvoices, context ->
            {
            final Map<String, Object> values = context.asMap();
            System.out.println("  internalId=" + values.get("internalId") + ", externalId=" + values.get("externalId"));
            System.out.println("  type=" + ((Document.Type) values.get("documentType")).name()
                    + " (" + values.get("documentTypeId") + "), state=" + values.get("stateName")
                    + " (" + values.get("stateId") + ")");
            System.out.println("  sender=" + values.get("senderId") + ", receiver=" + values.get("receiverId")
                    + ", user=" + values.get("userName"));
            System.out.println("  content=" + values.get("content"));
            System.out.println("  bytes length=" + ((byte[]) values.get("bytes")).length);
            // The test aResubmitLeavesNoTempFileBehind expects this file to exist only while the
            // trigger runs.
            final Path file = (Path) values.get("file");
            tempFile.set(file);
            System.out.println("  file=" + file + ", exists=" + Files.exists(file));
            return null;
            });
        // Registered on the same endpoint as the printer; the test
        // aFailingTriggerDoesNotStopTheOthers expects the printer to fire even though this one
        // throws.
        final DeferredTrigger<Void> failing = factory.create(receivedInvoices, context ->
            {
            throw new IllegalStateException("this trigger always fails");
            });

        System.out.println("hasResubmitService(invoice, Received): " + factory.hasResubmitService("invoice", "Received"));
        System.out.println("hasResubmitService(order, Received): " + factory.hasResubmitService("order", "Received"));

        System.out.println("resubmit doc-1 state 1 (one trigger prints, the other fails and is logged):");
        factory.invokeResubmitService("doc-1", 1L);
        // Checked again after the resubmit, where the factory test expects the file to be deleted,
        // so exists should print false here.
        System.out.println("after the resubmit, file " + tempFile.get() + " exists=" + Files.exists(tempFile.get()));

        System.out.println("resubmit doc-1 state 99:");
        try
            {
            // doc-1 has no state with uid 99; the test expects a RuntimeException whose message
            // names the state and the document.
            factory.invokeResubmitService("doc-1", 99L);
            }
        catch (RuntimeException e)
            {
            System.out.println("  error: " + e.getMessage());
            }

        // Each stop removes its trigger and runs the callback; the test expects a second stop not
        // to run the callback again, so the check below should print false.
        printer.stop(() -> System.out.println("printer stopped"));
        failing.stop(() -> System.out.println("failing trigger stopped"));
        System.out.println("after stop, hasResubmitService(invoice, Received): "
                + factory.hasResubmitService("invoice", "Received"));
        // Close clears any triggers still registered; here both are already stopped.
        factory.close();
        System.out.println("factory closed");
        }
    }
