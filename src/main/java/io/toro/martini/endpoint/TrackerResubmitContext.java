/*
 * Builds the variable map handed to a resubmit trigger. The setters copy a tracker, a document and
 * one of its states into a map-backed context, along with values taken from them. asMap then adds
 * suppliers for content views of the state: string, bytes, stream, reader and file. TYPE_MAP
 * declares the type expected under each variable name, including these views. setDocumentState
 * must be called before asMap, because the file view reads the state's content file name. Reading
 * the file view writes a temp file and records its path back into the context, where the trigger
 * that owns the context can find and delete it.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import io.toro.martini.tracker.Document;
import io.toro.martini.tracker.Tracker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TrackerResubmitContext extends DelegatingContext
    {
    private static final Logger logger = LoggerFactory.getLogger(TrackerResubmitContext.class);
    /**
     * Holds the name-to-type table for every variable this context can expose. It is built once in
     * the static block and copied into an immutable map, so callers of getTypeMap cannot change
     * it.
     */
    private static final Map<String, Class> TYPE_MAP;

    private static final String KEY_DOCUMENT = "document";
    private static final String KEY_EXTERNAL_ID = "externalId";
    private static final String KEY_DOCUMENT_TYPE = "documentType";
    private static final String KEY_DOCUMENT_TYPE_ID = "documentTypeId";
    private static final String KEY_STATE_ID = "stateId";
    private static final String KEY_STATE_NAME = "stateName";
    private static final String KEY_SENDER_ID = "senderId";
    private static final String KEY_RECEIVER_ID = "receiverId";
    private static final String KEY_USERNAME = "userName";
    private static final String KEY_DOCUMENT_STATE = "documentState";
    private static final String KEY_INPUT_STREAM = "inputStream";
    private static final String KEY_READER = "reader";
    private static final String KEY_BYTES = "bytes";
    private static final String KEY_CONTENT = "content";

    /**
     * Package-visible so that TrackerResubmitDeferredTrigger can look up the temp file path after
     * firing.
     */
    static final String KEY_FILE = "file";

    static
        {
        final Map<String, Class> typeMap = new HashMap<>();

        typeMap.put("$tracker", Tracker.class);
        typeMap.put("$trackerId", String.class);
        typeMap.put("internalId", String.class);

        typeMap.put(KEY_DOCUMENT, Document.class);
        typeMap.put(KEY_EXTERNAL_ID, String.class);
        typeMap.put(KEY_DOCUMENT_TYPE, Document.Type.class);
        typeMap.put(KEY_DOCUMENT_TYPE_ID, String.class);
        typeMap.put(KEY_STATE_ID, Long.class);
        typeMap.put(KEY_STATE_NAME, String.class);
        typeMap.put(KEY_SENDER_ID, String.class);
        typeMap.put(KEY_RECEIVER_ID, String.class);
        typeMap.put(KEY_USERNAME, String.class);
        typeMap.put(KEY_DOCUMENT_STATE, Document.State.class);
        typeMap.put(KEY_INPUT_STREAM, InputStream.class);
        typeMap.put(KEY_READER, Reader.class);
        typeMap.put(KEY_BYTES, byte[].class);
        typeMap.put(KEY_CONTENT, String.class);
        typeMap.put(KEY_FILE, Path.class);

        TYPE_MAP = ImmutableMap.copyOf(typeMap);
        }

    /**
     * Starts from an empty mutable map so that the setters can add entries.
     */
    TrackerResubmitContext()
        {
        super(new MapContext(new HashMap<>()));
        }

    static Map<String, Class> getTypeMap()
        {
        return TYPE_MAP;
        }
    
    void setTracker(Tracker tracker)
        {
        put("$tracker", tracker);
        }
    
    /**
     * The document and its type must both be non-null, since methods are called on each of them.
     */
    void setDocument(Document doc)
        {
        put(KEY_DOCUMENT, doc);
        
        put(KEY_EXTERNAL_ID, doc.externalId());
        
        // The same internal id is stored under both "internalId" and "$trackerId".
        final String internalId = doc.internalId();
        put("internalId", internalId);
        put("$trackerId", internalId);

        put(KEY_RECEIVER_ID, doc.receiverId());
        
        put(KEY_SENDER_ID, doc.senderId());
        
        put(KEY_USERNAME, doc.username());
        
        final Document.Type docType = doc.type();
        put(KEY_DOCUMENT_TYPE, docType);

        put(KEY_DOCUMENT_TYPE_ID, docType.id());
        }

    /**
     * The state must be non-null. Its uid becomes "stateId" and its name becomes "stateName".
     */
    void setDocumentState(Document.State docState)
        {
        put(KEY_DOCUMENT_STATE, docState);

        put(KEY_STATE_ID, docState.uid());
        put(KEY_STATE_NAME, docState.name());
        }

    @Override
    public Map<String, Object> asMap()
        {
        // Requires setDocumentState to have been called first, because contentFileName is read
        // from this state below.
        final Document.State state = (Document.State) get(KEY_DOCUMENT_STATE);
        // Every content view is derived from this one byte supplier, which serializes the state
        // again on each get. Content, input stream and reader therefore each work from a fresh
        // copy of the bytes.
        final Supplier<byte[]> bytesSupplier = new StateAsBytesSupplier(() -> state);
        // new String and the InputStreamReader below both decode with the platform default
        // charset.
        final Supplier<String> contentSupplier = () -> new String(bytesSupplier.get());
        final Supplier<InputStream> inputStreamSupplier = () -> new ByteArrayInputStream(bytesSupplier.get());
        final Supplier<Reader> readerSupplier = () -> new InputStreamReader(inputStreamSupplier.get());
        // One file supplier per asMap call, so each call can create its own temp file. The file it
        // makes is recorded under "file", so that the trigger can delete it after firing.
        final Supplier<Path> tempFileSupplier = new BytesAsFileSupplier(state.contentFileName(), bytesSupplier);
        // Storing the path in the underlying context is a side effect of reading the file.
        final Supplier<Path> fileSupplier = () ->
            {
            final Path file = tempFileSupplier.get();
            put(KEY_FILE, file);
            return file;
            };
        final ValueSupplyingMap<String> valueSupplyingMap = new ValueSupplyingMap<>();

        // The plain variables are added first and the content keys afterwards. The content
        // suppliers therefore take the place of any same-named entries, such as a "file" path
        // recorded by an earlier call.
        valueSupplyingMap.putAll(super.asMap());
        valueSupplyingMap.put(KEY_CONTENT, contentSupplier);
        valueSupplyingMap.put(KEY_BYTES, bytesSupplier);
        valueSupplyingMap.put(KEY_INPUT_STREAM, inputStreamSupplier);
        valueSupplyingMap.put(KEY_READER, readerSupplier);
        valueSupplyingMap.put(KEY_FILE, fileSupplier);

        return valueSupplyingMap;
        }

    @Override
    public String toString()
        {
        return "TrackerResubmitContext{" + super.toString() + "}";
        }
    }
