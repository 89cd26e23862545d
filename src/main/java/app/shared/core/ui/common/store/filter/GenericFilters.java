package app.shared.core.ui.common.store.filter;

import java.util.ArrayList;

import co.valmera.app.data.model.base.BaseResponseModel;

/** The backend's answer to a request for a listing's filters: {"data": {"filters": [...]}}. */
public class GenericFilters extends BaseResponseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<FilterItem> filters;

        public ArrayList<FilterItem> getFilters() {
            return filters;
        }
    }
}
