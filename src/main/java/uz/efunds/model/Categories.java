/*
 * Two lists of category names, one for expense and one for income, both starting empty.
 */
package uz.efunds.model;

import java.util.ArrayList;
import java.util.List;

public class Categories {
    public List<String> expense = new ArrayList<>();
    public List<String> income = new ArrayList<>();
}
