/*
 * A plan with a target amount and currency, the amount saved so far, a progress figure, a due date
 * and a status. Its optional PlanForecast holds an ETA, a boxed monthlyNeeded that may be null, an
 * onTrack flag and advice text.
 */
package uz.efunds.model;

public class Plan {
    public String id;
    public String title;
    public String kind;
    public String necessity;     // essential | optional | avoidable
    public double targetAmount;
    public String currency;
    public double savedAmount;
    public double progress;
    public String dueDate;
    public String note;
    public String status;
    public String createdAt;
    public PlanForecast forecast;

    public static class PlanForecast {
        public String etaDate;
        public Double monthlyNeeded;
        public boolean onTrack;
        public String advice;
    }
}
