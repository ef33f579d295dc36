/*
 * Holds the load-balance screen's views, all passed in by the caller and stored unchanged under
 * the layout's own names; the scroll view is the root. Nothing is looked up or inflated here.
 */
package app.ui.binding2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

/**
 * The load-balance screen (fragment_load_balance): the group list, its empty text, the live panel
 * with the group status and one text per leg, and the create, guide and stop buttons.
 */
public final class FragmentLoadBalanceBinding implements ViewBinding {
    public final ScrollView rootView;
    public final MaterialButton createGroupButton;
    public final TextView loadBalanceEmptyText;
    /**
     * A plain LinearLayout, so any group rows are its child views.
     */
    public final LinearLayout loadBalanceGroupList;
    /**
     * Leg A and leg B each have one fixed text view, so the binding carries live text for two
     * legs.
     */
    public final TextView loadBalanceLegAText;
    public final TextView loadBalanceLegBText;
    public final LinearLayout loadBalanceLivePanel;
    public final TextView loadBalanceStatusText;
    public final MaterialButton openLoadBalanceGuideButton;
    public final MaterialButton stopLoadBalanceButton;

    /**
     * After the root, parameters follow the ids in alphabetical order, the same order as the
     * fields. Two arguments of one type can be swapped without a compile error.
     */
    public FragmentLoadBalanceBinding(ScrollView rootView, MaterialButton createGroupButton, TextView loadBalanceEmptyText, LinearLayout loadBalanceGroupList, TextView loadBalanceLegAText, TextView loadBalanceLegBText, LinearLayout loadBalanceLivePanel, TextView loadBalanceStatusText, MaterialButton openLoadBalanceGuideButton, MaterialButton stopLoadBalanceButton) {
        this.rootView = rootView;
        this.createGroupButton = createGroupButton;
        this.loadBalanceEmptyText = loadBalanceEmptyText;
        this.loadBalanceGroupList = loadBalanceGroupList;
        this.loadBalanceLegAText = loadBalanceLegAText;
        this.loadBalanceLegBText = loadBalanceLegBText;
        this.loadBalanceLivePanel = loadBalanceLivePanel;
        this.loadBalanceStatusText = loadBalanceStatusText;
        this.openLoadBalanceGuideButton = openLoadBalanceGuideButton;
        this.stopLoadBalanceButton = stopLoadBalanceButton;
    }

    @Override
    public View getRoot() {
        return rootView;
    }
}
