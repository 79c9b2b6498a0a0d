package io.toro.martini.tracker;

/**
 * The host's tracker of one document.
 */
public interface Tracker
    {
    }
