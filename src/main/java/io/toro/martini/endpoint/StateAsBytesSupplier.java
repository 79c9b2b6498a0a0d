/*
 * Turns a document state, fetched from another supplier, into the bytes of its content. The state
 * is fetched and serialized again on every call, so each caller gets its own array.
 */
package io.toro.martini.endpoint;

import io.toro.martini.tracker.Document;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

final class StateAsBytesSupplier implements Supplier<byte[]>
    {
    private static final Logger logger = LoggerFactory.getLogger(StateAsBytesSupplier.class);

    private final Supplier<Document.State> stateSupplier;

    StateAsBytesSupplier(Supplier<Document.State> stateSupplier)
        {
        this.stateSupplier = checkNotNull(stateSupplier);
        }

    @Override
    public byte[] get()
        {
        final Document.State state = stateSupplier.get();
        // A missing state gives an empty array rather than an error, so the content, stream and
        // file views built on this supplier still receive a value.
        if (state == null)
            {
            logger.debug("Supplier '{}' returned a null state, so an empty byte array is returned.", stateSupplier);
            return new byte[0];
            }
        
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream())
            {
            // The state writes its whole content into an in-memory buffer, and the buffer's full
            // contents are returned.
            state.writeContent(baos);
            return baos.toByteArray();
            }
        catch (IOException e)
            {
            // The IOException is rethrown unchecked because Supplier.get cannot declare it.
            throw new RuntimeException("Failed to read bytes from state '" + state + "' due to i/o exception.", e);
            }
        }
    }
