/*
 * Holds the views of the statistics layout as plain final fields, so the fragment reaches each one
 * without a repeated lookup. The fragment builds it in onCreateView after finding every child
 * view, and getRoot returns the inflated ScrollView.
 */
package app.tunnel.worker;

import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.braroro.app.ui.statistics.TrafficChartView;
import com.google.android.material.button.MaterialButton;

/** Views of fragment_statistics, looked up by TunnelStatsFragment.onCreateView. */
public final class StatisticsBinding implements ViewBinding {
    public final ScrollView rootView;
    public final TextView connectionText;
    public final TextView durationText;
    public final TextView totalText;
    public final TextView speedText;
    public final TrafficChartView trafficChart;
    public final TextView publicIpValue;
    public final MaterialButton checkIpButton;
    public final TextView errorText;

    /**
     * No view is checked here; the fragment's lookup throws before this constructor runs if any
     * child is missing, so each field is non-null once built.
     */
    public StatisticsBinding(ScrollView rootView, TextView connectionText, TextView durationText, TextView totalText,
            TextView speedText, TrafficChartView trafficChart, TextView publicIpValue, MaterialButton checkIpButton,
            TextView errorText) {
        this.rootView = rootView;
        this.connectionText = connectionText;
        this.durationText = durationText;
        this.totalText = totalText;
        this.speedText = speedText;
        this.trafficChart = trafficChart;
        this.publicIpValue = publicIpValue;
        this.checkIpButton = checkIpButton;
        this.errorText = errorText;
    }

    /**
     * The fragment's onCreateView returns this same ScrollView as its view, so the layout's root
     * must stay a ScrollView.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }
}
