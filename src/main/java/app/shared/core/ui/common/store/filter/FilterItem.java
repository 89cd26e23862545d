package app.shared.core.ui.common.store.filter;

import java.util.HashMap;
import java.util.List;

/**
 * One filter of a listing, as the backend sends it: a "range" filter (a number range between minValue and
 * maxValue) or a filter with options to pick from. The user's choice is kept here: the picked option values,
 * or the picked range (selectedMax 0 meaning no range picked).
 */
public class FilterItem {

    private String key;
    private String title;
    private String type;
    private List<Option> options;
    private int minValue;
    private int maxValue;
    private int selectedMin;
    private int selectedMax;
    private HashMap<String, Boolean> selectedValues = new HashMap<>();

    /** One option of a filter, shown by its name; the value sent for it is its id, or its name when it has none. */
    public static class Option {
        private String id;
        private String name;

        public String getName() {
            return name;
        }

        public String getValue() {
            return id != null ? id : name;
        }
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<Option> getOptions() {
        return options;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getSelectedMin() {
        return selectedMin;
    }

    public void setSelectedMin(int selectedMin) {
        this.selectedMin = selectedMin;
    }

    public int getSelectedMax() {
        return selectedMax;
    }

    public void setSelectedMax(int selectedMax) {
        this.selectedMax = selectedMax;
    }

    /** The picked option values (the keys; the values are always true). */
    public HashMap<String, Boolean> getSelectedValues() {
        return selectedValues;
    }
}
