package com.garrirex.retro8;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class SimulationSequence {

    /**
     * Gets a list of generator items.
     *
     * @param parameters the arguments for the generator actions in JSON.
     * @return the generator actions as a list of object lists.
     */
    static List<List<Object>> getCoverItems(String parameters) {
        // Returns null for null, empty or malformed JSON, and for the JSON literal null.
        if (parameters == null || parameters.length() == 0) return null;

        GenerateCover generateCover;
        try {
            generateCover = new Gson().fromJson(parameters, GenerateCover.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
        if (generateCover == null) return null;
        // This can be null when the JSON has no "events" key. Gson reads untyped numbers as
        // Double, so {"events":[["x",1]]} gives [["x", 1.0]].
        return generateCover.events;
    }

    /**
     * An object containing general actions for generating a Cover image.
     * Primarily used for reading and interpreting JSON.
     */
    public class GenerateCover {

        /**
         * List of events
         */
        public List<List<Object>> events;
    }
}
