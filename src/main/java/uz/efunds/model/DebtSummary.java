package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class DebtSummary {
    public String currency;
    public double owedToMe, iOwe, net;
    public int overdueCount;
    public Debt nextDue;
    public List<Person> people = new ArrayList<>();

    public static class Person {
        public String counterparty;
        public double owedToMe, iOwe;
        public int debts;
        /**
         * Boxed so either may be null; unboxing a null throws.
         */
        public Double avgDaysLate, reliability;
    }
}
