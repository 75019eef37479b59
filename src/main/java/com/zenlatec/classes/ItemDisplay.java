/*
 * Pairs an integer ID with display text; toString returns that text, so an ArrayAdapter shows it
 * as the row label.
 */
package com.zenlatec.classes;

import java.util.HashMap;

public class ItemDisplay {
    public int ID;
    public String Display;
    public HashMap<String, String> ExtraData;

    public ItemDisplay(){}

    public ItemDisplay(int id, String display){
        ID = id;
        Display = display;
    }

    @Override
    public String toString() {
        return Display;
    }
}
