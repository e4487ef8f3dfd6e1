/*
 * Turns a Java list into a JSON array that a plugin can hand to the page as a callback argument.
 */
package com.sencha.nimblekit;

import java.util.List;

import org.json.JSONArray;

public class SNCommon {

    /**
     * A JSON array of the list; nested lists and maps become JSON arrays and objects.
     */
    public static JSONArray listToJSON(List<?> list) {
        return new JSONArray(list);
    }
}
