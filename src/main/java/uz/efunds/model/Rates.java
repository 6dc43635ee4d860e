/*
 * A map of rates against base, plus when and from where the rates were updated.
 */
package uz.efunds.model;

import java.util.HashMap;
import java.util.Map;

public class Rates {
    public String base;
    public String updatedAt;
    public String source;
    public Map<String, Double> rates = new HashMap<>();
}
