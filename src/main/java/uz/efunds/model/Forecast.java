/*
 * A month-by-month projection running from startBalance to finalBalance. Each MonthPoint holds
 * income, expense, planned, debts, net and a balance with low and high bounds. Growth rates,
 * monthly averages, a model name and notes come with it.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Forecast {
    public List<MonthPoint> months = new ArrayList<>();
    public double startBalance, finalBalance;
    public double incomeGrowthMonthlyPct, expenseTrendMonthlyPct;
    public double avgMonthlyIncome, avgMonthlyExpense;
    public String model;
    public List<String> notes = new ArrayList<>();

    public static class MonthPoint {
        public String month;
        public double income, expense, planned, debts;
        public double net, balance, balanceLow, balanceHigh;
    }
}
