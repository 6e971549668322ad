/*
 * Holds app-wide constants that other code reads statically. They are a lead time in seconds used
 * when filtering rooms, seven parsed colors and seven chakra names.
 */
package it.zaldetro.reikirooms.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;

public class Parameter {
    //second brefore start room
    static public long BEFORE = 60*5;

    //room colors
    static public int[] colors = {
            Color.parseColor("#C22727"),
            Color.parseColor("#DF6813"),
            Color.parseColor("#FED502"),
            Color.parseColor("#118707"),
            Color.parseColor("#1F50F1"),
            Color.parseColor("#15376C"),
            Color.parseColor("#7400B3")
    };

    /**
     * This list has seven entries, the same count as colors. It is a static mutable ArrayList, so
     * a change made through it is seen by every user of Parameter.
     */
    static public ArrayList<String> chakra = new ArrayList<>(Arrays.asList("Muladhara", "Svadhistana", "Manipura", "Anahata", "Vishudda", "Ajna", "Sahasrara"));
}
