/*
 * STAND-IN, not the host: a plain in-memory tracker store that plays the host's part for the example
 * and the tests. Built with the tests only, never into the main jar.
 */
package io.toro.martini.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds documents in memory by internal id; serves them as the host's tracker repository and loads
 * a tracker only for a document it holds.
 */
public class InMemoryTrackerStore implements TrackerRepository, TrackerFactory
    {
    private final Map<String, Document> documents = new ConcurrentHashMap<>();

    public void add(Document document)
        {
        documents.put(document.internalId(), document);
        }

    @Override
    public Optional<Document> findDocumentByInternalId(String internalId)
        {
        return Optional.ofNullable(documents.get(internalId));
        }

    @Override
    public List<Document.State> findStatesByInternalId(String internalId)
        {
        return findDocumentByInternalId(internalId).map(Document::states).orElse(List.of());
        }

    @Override
    public Optional<Tracker> load(String internalId)
        {
        return findDocumentByInternalId(internalId).map(document -> new SimpleTracker(internalId));
        }

    public record SimpleDocument(String internalId, String externalId, String senderId, String receiverId,
            String username, Document.Type type, List<Document.State> states) implements Document
        {
        }

    public record SimpleType(String id, String name) implements Document.Type
        {
        }

    /**
     * A state whose content is held as bytes.
     */
    public record SimpleState(Long uid, String name, String contentFileName, byte[] content) implements Document.State
        {
        @Override
        public void writeContent(OutputStream out) throws IOException
            {
            out.write(content);
            }
        }

    public record SimpleTracker(String internalId) implements Tracker
        {
        }
    }
