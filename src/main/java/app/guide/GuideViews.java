package app.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ssh.ShareGuideBinding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The share screen's guide: bullet lists from string arrays, and the dialog with its "don't show
 * again" check and optional start button.
 */
public final class GuideViews {
    private GuideViews() {
    }

    /**
     * Writes the array's items one per line, each after its mark in the given colour; a null mark
     * numbers the items instead (1., 2., ...).
     */
    public static void setBulletList(TextView view, int arrayRes, String mark, int colorRes) {
        Context context = view.getContext();
        String[] items = context.getResources().getStringArray(arrayRes);
        int color = ContextCompat.getColor(context, colorRes);
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                text.append('\n');
            }
            String prefix = mark != null ? mark : (i + 1) + ".";
            int start = text.length();
            text.append(prefix);
            text.setSpan(new ForegroundColorSpan(color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ').append(items[i]);
        }
        view.setText(text);
    }

    /**
     * Shows the guide. The check box starts at dismissed; whenever the dialog closes its state is
     * handed to onDismissedChanged. The start button shows only with a startLabel, and runs onStart
     * after closing the dialog.
     */
    public static AlertDialog showGuide(Context context, ShareGuideBinding binding, boolean dismissed,
            Function1<? super Boolean, ?> onDismissedChanged, Integer startLabel, Function0<?> onStart) {
        View root = binding.getRoot();
        // A view kept from an earlier dialog is detached before it is shown again.
        if (root.getParent() instanceof ViewGroup) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        binding.dontShowCheck.setChecked(dismissed);
        binding.dontShowRow.setOnClickListener(v -> binding.dontShowCheck.toggle());
        AlertDialog dialog = new MaterialAlertDialogBuilder(context).setView(root).create();
        dialog.setOnDismissListener((DialogInterface d) -> onDismissedChanged.invoke(binding.dontShowCheck.isChecked()));
        binding.cancelButton.setOnClickListener(v -> dialog.dismiss());
        if (startLabel != null) {
            binding.startButton.setText(startLabel);
            binding.startButton.setVisibility(View.VISIBLE);
            binding.startButton.setOnClickListener(v -> {
                // The choice is stored before sharing starts.
                onDismissedChanged.invoke(binding.dontShowCheck.isChecked());
                dialog.dismiss();
                onStart.invoke();
            });
        } else {
            binding.startButton.setVisibility(View.GONE);
        }
        dialog.show();
        return dialog;
    }
}
