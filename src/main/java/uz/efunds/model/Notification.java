/*
 * A notification whose optional Input describes an action the user can take. The Input carries
 * prefilled data, such as a suggested amount that may be null, and links to a source, debt or
 * recurring item.
 */
package uz.efunds.model;

public class Notification {
    public String id;
    public String kind;
    public String title;
    public String body;
    public Input input;
    public String status;
    public String createdAt;

    public static class Input {
        public String action;
        public Double suggestedAmount;
        public String sourceId;
        public String placeholder;
        public String currency;
        public String debtId;
        public String recurringId;
        public String direction;
        public String payee;
    }
}
