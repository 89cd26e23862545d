package co.valmera.app.ui.common.bottomSheet;

/** One option of an options bottom sheet: its label, its icon and the id its listener acts on. */
public class MyBottomSheetDTO {

    private final String title;
    private final int iconRes;
    private final int id;

    public MyBottomSheetDTO(String title, int iconRes, int id) {
        this.title = title;
        this.iconRes = iconRes;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }
}
