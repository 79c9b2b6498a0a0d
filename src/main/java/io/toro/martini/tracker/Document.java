package io.toro.martini.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A tracked document: its ids, parties, type and the states it went through.
 */
public interface Document
    {
    String internalId();

    String externalId();

    String senderId();

    String receiverId();

    String username();

    Type type();

    List<State> states();

    /**
     * The kind of a document.
     */
    interface Type
        {
        String id();

        String name();
        }

    /**
     * One state of a document, with the content it held.
     */
    interface State
        {
        /**
         * Boxed, so a state may have no uid, as the first state in the tests shows.
         */
        Long uid();

        String name();

        String contentFileName();

        void writeContent(OutputStream out) throws IOException;
        }
    }
