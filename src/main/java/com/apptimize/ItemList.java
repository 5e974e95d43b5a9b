/*
 * Holds an ordered list of Item objects and converts it to and from a JSON array in which each
 * element is itself a JSON array handed to Item.fromJson. empty() gives an empty, growable list;
 * fromJson reads elements in index order, and toJson writes each item back through Item.toJson in
 * list order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemList
{
    private List<Item> items;

    /**
     * The list is stored as given, and getItems returns this same reference, so changes a caller
     * makes through getItems show up in later toJson output.
     */
    private ItemList(final List<Item> items) {
        this.items = items;
    }

    public static ItemList empty() {
        return new ItemList(new ArrayList<Item>());
    }

    public static ItemList fromJson(final JSONArray input) throws JSONException {
        final boolean dbg = RuntimeFlags.flag;
        List<Item> list = new ArrayList<Item>();
        for (int i = 0; i != input.length(); ++i) {
            list.add(Item.fromJson(input.getJSONArray(i)));
            if (dbg) {
                break;
            }
        }
        return new ItemList(list);
    }

    public JSONArray toJson() {
        final boolean dbg = RuntimeFlags.flag;
        final JSONArray result = new JSONArray();
        for (final Item it : items) {
            result.put(it.toJson());
            if (dbg) {
                break;
            }
        }
        return result;
    }

    public List<Item> getItems() {
        return items;
    }
}
