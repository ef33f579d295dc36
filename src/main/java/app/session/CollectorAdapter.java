/*
 * Adapts one fragment method into a kotlinx FlowCollector: each emitted value is passed as a List
 * to SessionHistoryFragment.render when kind is 0, and to NetToolsFragment.updateConfigs for any
 * other kind. Equality and hashing both go through getFunctionDelegate, which builds a Kotlin
 * function reference to that same method bound to the owner. Two adapters bound to the same method
 * and owner therefore compare equal. The owner must be of the type its kind names, or the casts
 * throw ClassCastException.
 */
package app.session;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.braroro.app.R;
import com.braroro.app.data.model.SessionHistoryEntry;
import com.braroro.app.data.model.SessionHistoryStatus;
import com.braroro.app.data.model.TunnelConfig;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import app.nettools.NetToolsFragment;
import app.ui.binding.ResultUtils;

import kotlin.Function;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowCollector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Collector bound to a fragment method: {@code kind} 0 renders the session history list,
 * any other kind updates the net tools config list.
 */
public final class CollectorAdapter implements FlowCollector, FunctionAdapter {
    /**
     * Chooses the owner type and method in every member: 0 means SessionHistoryFragment.render,
     * and any other value means NetToolsFragment.updateConfigs.
     */
    public final int kind;
    public final Fragment owner;

    public CollectorAdapter(int kind, Fragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Builds a new arity-1 reference on each call, with the owner as bound receiver and the
     * target's JVM name and signature; here it is used only by equals and hashCode.
     */
    @Override
    public final Function getFunctionDelegate() {
        switch (kind) {
            case 0:
                return new FunctionReferenceImpl(1, (SessionHistoryFragment) owner, SessionHistoryFragment.class,
                        "render", "render(Ljava/util/List;)V", 0);
            default:
                return new FunctionReferenceImpl(1, (NetToolsFragment) owner, NetToolsFragment.class,
                        "updateConfigs", "updateConfigs(Ljava/util/List;)V", 0);
        }
    }

    /**
     * Matches only objects that are both a FlowCollector and a FunctionAdapter and whose delegate
     * equals this one's; both branches apply the same test.
     */
    @Override
    public final boolean equals(Object other) {
        switch (kind) {
            case 0:
                return other instanceof FlowCollector && other instanceof FunctionAdapter
                        ? getFunctionDelegate().equals(((FunctionAdapter) other).getFunctionDelegate())
                        : false;
            default:
                return other instanceof FlowCollector && other instanceof FunctionAdapter
                        ? getFunctionDelegate().equals(((FunctionAdapter) other).getFunctionDelegate())
                        : false;
        }
    }

    /**
     * Calls the bound method directly instead of through the delegate and returns Unit at once
     * without suspending, so the continuation is never used. A value that is not a List fails the
     * cast.
     */
    @Override
    public final Object emit(Object value, Continuation completion) {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        Fragment owner = this.owner;
        switch (kind) {
            case 0:
                // The body is SessionHistoryFragment.render.
                ((SessionHistoryFragment) owner).render((List) value);
                return unit;
            default:
                // The body is NetToolsFragment.updateConfigs.
                ((NetToolsFragment) owner).updateConfigs((List) value);
                return unit;
        }
    }

    /**
     * Hashes the delegate so that adapters equal under equals also share a hash code.
     */
    @Override
    public final int hashCode() {
        switch (kind) {
            case 0:
                return getFunctionDelegate().hashCode();
            default:
                return getFunctionDelegate().hashCode();
        }
    }
}
