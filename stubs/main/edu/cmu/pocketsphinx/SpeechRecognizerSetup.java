/*
 * Stand-in for pocketsphinx-android's SpeechRecognizerSetup: it takes the model paths (the
 * stand-in recogniser needs no model) and makes a SpeechRecognizer stand-in.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    /**
     * Ignored, like each setter; pocketsphinx-android records it in the decoder configuration.
     */
    public SpeechRecognizerSetup setAcousticModel(File dir) {
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File file) {
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer();
    }
}
