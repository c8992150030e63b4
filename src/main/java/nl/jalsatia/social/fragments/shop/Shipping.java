package nl.jalsatia.social.fragments.shop;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shipping option of the branch, shown in the cart's spinner.
 */
public class Shipping {

    private int id;
    private String name;
    private double price;

    public Shipping(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.optString("name", "");
        price = json.optDouble("price", 0);
    }

    public int getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    /**
     * The spinner label, e.g. "Verzenden € 4,95".
     */
    @Override
    public String toString() {
        return name + " € " + String.format("%.2f", price);
    }
}
