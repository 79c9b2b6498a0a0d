/*
 * Wraps a trigger so it can be fired for one tracker document state. invoke builds a fresh
 * resubmit context, fires the wrapped trigger with it, and logs any failure instead of throwing.
 * Afterwards it deletes the temp content file, if reading the context's file created one. stop
 * runs its callback at most once, guarded by an atomic flag.
 */
package io.toro.martini.endpoint;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.Tracker;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.Files.deleteIfExists;

class TrackerResubmitDeferredTrigger implements DeferredTrigger<Void>
    {
    private static final Logger logger = LoggerFactory.getLogger(TrackerResubmitDeferredTrigger.class);
    private final Trigger delegate;
    /**
     * Set to true by the first stop call and never reset.
     */
    private final AtomicBoolean stopped;

    TrackerResubmitDeferredTrigger(Trigger trigger)
        {
        this.delegate = checkNotNull(trigger, "null trigger");
        stopped = new AtomicBoolean(false);
        }

    @Override
    public Void fire(Context context)
        {
        delegate.fire(context);
        return null;
        }

    public void invoke(Tracker tracker, Document document, Document.State documentState)
        {
        // Created before the try so that the finally block can still read the recorded file path
        // when a setter or the trigger throws.
        final TrackerResubmitContext context = new TrackerResubmitContext();
        try
            {
            context.setTracker(tracker);
            context.setDocument(document);
            context.setDocumentState(documentState);
            fire(context);
            }
        catch (Exception e)
            {
            // Exceptions are logged and swallowed here, so a caller looping over several triggers
            // carries on after one of them fails.
            logger.error("Error invoking trigger '{}' for document state '{}/{}'",
                    delegate.toString(),
                    document.type().name(),
                    documentState.name(),
                    e);
            }
        finally
            {
            // Remove the temporary content file, if one was created
            final Path filePath = (Path) context.get(TrackerResubmitContext.KEY_FILE);
            // A null means no trigger read the file, so there is nothing to delete.
            if (filePath != null)
                {
                try
                    {
                    deleteIfExists(filePath);
                    }
                catch (Exception e)
                    {
                    // A failed deletion is only logged at debug level and is never rethrown.
                    logger.debug("Failed to delete local file on path '{}'", filePath, e);
                    }
                }
            }
        }

    public void stop(Runnable callback)
        {
        // Guard against multiple stop calls.
        if (!stopped.compareAndSet(false, true))
            return;

        // Runs on the calling thread, and only in the call that won the compare-and-set.
        callback.run();
        }
    }
