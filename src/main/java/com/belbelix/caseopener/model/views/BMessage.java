/*
 * Carries a command string plus a JSON payload, and converts lists of Inventory to and from that
 * payload. createInventoryMessage serializes inventories through InventoryView and tags the JSON
 * with SenderReceiver.MESSAGE_INVENTORY. getInventories parses such JSON back through
 * InventoryView, which resolves the gun types from the database.
 */
package com.belbelix.caseopener.model.views;

import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.SenderReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BMessage {

    private final String data;
    private final String command;

    public BMessage(String command, String data) {
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }


    /**
     * Returns an empty list when the message or its data is null. The TypeToken keeps the generic
     * element type, so Gson builds InventoryView objects and not raw maps.
     */
    public static List<Inventory> getInventories(BMessage message, Gson gson) {
        if (message != null && message.getData() != null) {
            Type collectionType = new TypeToken<List<InventoryView>>(){}.getType();
            List<InventoryView> views = gson.fromJson(message.getData(), collectionType);
            return InventoryView.fromViews(views);
        } else {
            return new ArrayList<>();
        }
    }

    public static BMessage createInventoryMessage(List<Inventory> inventories, Gson gson) {
        String data = gson.toJson(InventoryView.toView(inventories));
        return new BMessage(SenderReceiver.MESSAGE_INVENTORY, data);
    }
}
