/*
 * Stand-in for pocketsphinx-android's SpeechRecognizer (native recogniser, not here). It keeps
 * its searches and whether it listens; it hears nothing, so it keeps no listener and calls none.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, File> searches = new HashMap<>();
    private String searchName = null;
    private boolean shutdown = false;

    public void addGrammarSearch(String name, File grammar) {
        searches.put(name, grammar);
    }

    /**
     * Ignored, unlike pocketsphinx-android, which keeps listeners and reports speech, results and
     * errors to them.
     */
    public void addListener(RecognitionListener listener) {
    }

    public void removeListener(RecognitionListener listener) {
    }

    /** False when shut down, already listening or the search is unknown. */
    public boolean startListening(String name) {
        if (shutdown || searchName != null || !searches.containsKey(name)) return false;
        searchName = name;
        return true;
    }

    /** False when it was not listening. */
    public boolean stop() {
        boolean was = searchName != null;
        searchName = null;
        return was;
    }

    public void shutdown() {
        stop();
        shutdown = true;
    }
}
