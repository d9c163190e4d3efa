/*
 * Builds and caches LinearLayout parameters for scroll-dialog rows, converting dp margins to
 * pixels with ScrollDialogFragment.dpToPx. Each getter creates its object on the first call and
 * then returns that same instance. All views added through one DialogLayoutParams therefore share
 * it, and changing its margins affects every one of them.
 */
package miv.mobicamcloud.ui.base;

import android.widget.LinearLayout;

public class DialogLayoutParams {
    private LinearLayout.LayoutParams itemParams;
    private LinearLayout.LayoutParams itemSpacedParams;
    private LinearLayout.LayoutParams titleParams;
    private LinearLayout.LayoutParams dividerParams;

    /**
     * 创建LayoutParams，左右和上下外边距以dp为单位
     */
    public static LinearLayout.LayoutParams createParams(int padding, int verticalPadding, int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(ScrollDialogFragment.dpToPx(padding), ScrollDialogFragment.dpToPx(verticalPadding), ScrollDialogFragment.dpToPx(padding), ScrollDialogFragment.dpToPx(verticalPadding));
        return params;
    }

    public LinearLayout.LayoutParams getItemParams() {
        if (itemParams == null) {
            itemParams = createParams(20, 0, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return itemParams;
    }

    public LinearLayout.LayoutParams getItemSpacedParams() {
        if (itemSpacedParams == null) {
            itemSpacedParams = createParams(20, 8, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return itemSpacedParams;
    }

    /**
     * No margins and a height of 15 dp; used for the rows that addRow creates.
     */
    public LinearLayout.LayoutParams getDividerParams() {
        if (dividerParams == null) {
            dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScrollDialogFragment.dpToPx(15.0F));
        }
        return dividerParams;
    }

    public LinearLayout.LayoutParams getTitleParams() {
        if (titleParams == null) {
            titleParams = createParams(40, 12, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        return titleParams;
    }
}
