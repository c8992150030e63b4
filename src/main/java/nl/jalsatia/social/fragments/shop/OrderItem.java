package nl.jalsatia.social.fragments.shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One cart line. The JSON form is the item format of the cart on the server, and its keys are the
 * columns of OrderItemModel without their prefix.
 */
public class OrderItem {

    private int id;
    private int index;
    private int amount;
    private double price;
    private String name;
    private String description;
    private int itemId;
    private int orderId;
    private boolean dirty;
    private boolean deleted;

    public OrderItem() {
    }

    /**
     * Reads an item as the server sends it; missing keys keep their defaults.
     */
    public OrderItem(JSONObject json) throws JSONException {
        id = json.optInt("id", 0);
        index = json.optInt("index", 0);
        amount = json.optInt("amount", 0);
        price = json.optDouble("price", 0);
        name = json.isNull("name") ? null : json.getString("name");
        description = json.isNull("description") ? null : json.getString("description");
        itemId = json.getInt("itemId");
        orderId = json.optInt("orderId", 0);
        dirty = json.optBoolean("dirty", false);
        deleted = json.optBoolean("deleted", false);
    }

    /**
     * Exactly the columns of OrderItemModel; a null name or description leaves its key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("index", index);
        json.put("amount", amount);
        json.put("price", price);
        json.put("name", name);
        json.put("description", description);
        json.put("itemId", itemId);
        json.put("orderId", orderId);
        json.put("dirty", dirty);
        json.put("deleted", deleted);
        return json;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
