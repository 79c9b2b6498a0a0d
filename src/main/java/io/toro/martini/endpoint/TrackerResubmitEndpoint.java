package io.toro.martini.endpoint;

/**
 * The endpoint for resubmits of one document state: the document type id and the state name.
 */
public record TrackerResubmitEndpoint(String documentType, String documentState) implements Endpoint
    {
    }
