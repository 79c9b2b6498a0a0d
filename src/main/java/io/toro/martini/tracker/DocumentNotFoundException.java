package io.toro.martini.tracker;

/**
 * Thrown when no document is stored under an internal id.
 */
public class DocumentNotFoundException extends RuntimeException
    {
    public DocumentNotFoundException(String internalId)
        {
        // Unchecked, so callers of a resubmit need not declare it.
        super("The document '" + internalId + "' was not found");
        }
    }
