/*
 * An income source with its pay days, expected amount and currency, active by default, and a
 * Prediction that may be null.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Source {
    public String id;
    public String name;
    public String kind;
    public List<Integer> payDays = new ArrayList<>();
    public double expectedAmount;
    public String currency;
    public boolean active = true;
    public String createdAt;
    /** May be null. */
    public Prediction prediction;

    /**
     * Returns the bare name, which is what controls that render items through toString will show.
     * A null name gives null.
     */
    @Override public String toString() { return name; }
}
