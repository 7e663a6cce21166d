// Stand-in for the ActionsContentView library (not served by any registry reached here).
package shared.ui.actionscontentview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A side panel of actions beside the content: the first child is the actions side, shown or
 * hidden; the rest is the content. Swiping is not rebuilt: the panel moves only when asked.
 */
public class ActionsContentView extends LinearLayout {
    private int swipingType;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipingType(int type) {
        swipingType = type;
    }

    public boolean isActionsShown() {
        return getChildAt(0).getVisibility() == View.VISIBLE;
    }

    public void showActions() {
        getChildAt(0).setVisibility(View.VISIBLE);
    }

    public void showContent() {
        getChildAt(0).setVisibility(View.GONE);
    }
}
