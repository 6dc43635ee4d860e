package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

/** Multi-currency wallets: balances per currency plus a total. */
public class Wallets {
    public String main;
    public double total;
    public String updatedAt;
    public String source;
    /**
     * Starts as an empty list, not null.
     */
    public List<Wallet> wallets = new ArrayList<>();
}
