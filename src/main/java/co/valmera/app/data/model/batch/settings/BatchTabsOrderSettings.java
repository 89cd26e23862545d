package co.valmera.app.data.model.batch.settings;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.base.BaseResponseModel;
import com.google.gson.annotations.SerializedName;

/** The order, labels and on/off state of a batch's or course's tabs, as the server sets them. */
public class BatchTabsOrderSettings extends BaseResponseModel {

    @SerializedName("data")
    private TabsData data = new TabsData();

    public TabsData getData() {
        return data;
    }

    public static class TabsData {
        @SerializedName("tabs")
        private List<Tab> tabs = new ArrayList<>();

        public List<Tab> getTabs() {
            return tabs;
        }
    }

    public static class Tab {
        /** An AppConstants.TabType value. */
        @SerializedName("tabType")
        private int tabType;

        @SerializedName("label")
        private String label;

        /** Position among the tabs, ascending. */
        @SerializedName("order")
        private Integer order;

        /** 1 when the tab is shown, 0 when it is switched off. */
        @SerializedName("isActive")
        private int isActive;

        public int getTabType() {
            return tabType;
        }

        public String getLabel() {
            return label;
        }

        public Integer getOrder() {
            return order;
        }

        public int isActive() {
            return isActive;
        }
    }
}
