/*
 * Binds one row of the download list layout, exposing its six child views as typed fields over a
 * LinearLayout root. Instances come from bind, reached directly or through either inflate
 * overload, and bind checks every child before constructing. A row layout missing any of these ids
 * throws from bind with that id's resource name.
 */
package vip.newtools.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import vip.newtools.app.R;

public final class ItemDownloadBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;
    @NonNull public final TextView btnDownload;
    @NonNull public final CheckBox cbSelect;
    @NonNull public final ImageView ivThumb;
    @NonNull public final TextView tvFileName;
    @NonNull public final TextView tvKind;
    @NonNull public final TextView tvLabel;

    private ItemDownloadBinding(@NonNull LinearLayout rootView, @NonNull TextView btnDownload,
            @NonNull CheckBox cbSelect, @NonNull ImageView ivThumb, @NonNull TextView tvFileName,
            @NonNull TextView tvKind, @NonNull TextView tvLabel) {
        // Reached only from bind, so every stored reference has already been checked non-null.
        this.rootView = rootView;
        this.btnDownload = btnDownload;
        this.cbSelect = cbSelect;
        this.ivThumb = ivThumb;
        this.tvFileName = tvFileName;
        this.tvKind = tvKind;
        this.tvLabel = tvLabel;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemDownloadBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Returns the row root, not the parent, because attachToRoot is false. A supplied parent
        // still provides the row's layout params.
        View view = inflater.inflate(R.layout.item_download, parent, false);
        // attachToParent true requires a non-null parent.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ItemDownloadBinding bind(@NonNull View view) {
        // Checks run in the order btnDownload, cbSelect, ivThumb, tvFileName, tvKind, tvLabel. id
        // tracks the current one, so a failure reports the first absent view.
        int id = R.id.btnDownload;
        TextView btnDownload = (TextView) ViewBindings.findChildViewById(view, id);
        if (btnDownload != null) {
            id = R.id.cbSelect;
            CheckBox cbSelect = (CheckBox) ViewBindings.findChildViewById(view, id);
            if (cbSelect != null) {
                id = R.id.ivThumb;
                ImageView ivThumb = (ImageView) ViewBindings.findChildViewById(view, id);
                if (ivThumb != null) {
                    id = R.id.tvFileName;
                    TextView tvFileName = (TextView) ViewBindings.findChildViewById(view, id);
                    if (tvFileName != null) {
                        id = R.id.tvKind;
                        TextView tvKind = (TextView) ViewBindings.findChildViewById(view, id);
                        if (tvKind != null) {
                            id = R.id.tvLabel;
                            TextView tvLabel = (TextView) ViewBindings.findChildViewById(view, id);
                            if (tvLabel != null) {
                                // The root must be a LinearLayout, or this cast throws
                                // ClassCastException.
                                return new ItemDownloadBinding((LinearLayout) view, btnDownload, cbSelect,
                                        ivThumb, tvFileName, tvKind, tvLabel);
                            }
                        }
                    }
                }
            }
        }
        // For example, a layout without tvKind yields "Missing required view with ID:
        // vip.newtools.app:id/tvKind".
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
