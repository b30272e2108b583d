/*
 * Wraps the inflated login layout so callers reach its eleven child views as typed fields instead
 * of repeated lookups. Either inflate overload loads R.layout.activity_login and hands the root to
 * bind. bind resolves each child by id and only then calls the private constructor, so a returned
 * instance always holds every view. A layout lacking any of these ids fails inside bind, naming
 * the missing view, rather than yielding a partly filled binding.
 */
package vip.newtools.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import vip.newtools.app.R;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Kept private and reachable only through getRoot, which narrows the ViewBinding return type
     * to ScrollView.
     */
    @NonNull private final ScrollView rootView;
    @NonNull public final AppCompatButton btnSubmit;
    @NonNull public final TextInputEditText etEmail;
    @NonNull public final TextInputEditText etNickname;
    @NonNull public final TextInputEditText etPassword;
    @NonNull public final ProgressBar progress;
    @NonNull public final TextInputLayout tilNickname;
    @NonNull public final TextView tvError;
    @NonNull public final TextView tvShareHint;
    @NonNull public final TextView tvSubtitle;
    @NonNull public final TextView tvSwitchMode;
    @NonNull public final TextView tvTitle;

    /**
     * Private so that instances come only from bind, after every argument has passed its null
     * check; it stores the references and does no lookups of its own.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull AppCompatButton btnSubmit,
            @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etNickname,
            @NonNull TextInputEditText etPassword, @NonNull ProgressBar progress,
            @NonNull TextInputLayout tilNickname, @NonNull TextView tvError,
            @NonNull TextView tvShareHint, @NonNull TextView tvSubtitle, @NonNull TextView tvSwitchMode,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnSubmit = btnSubmit;
        this.etEmail = etEmail;
        this.etNickname = etNickname;
        this.etPassword = etPassword;
        this.progress = progress;
        this.tilNickname = tilNickname;
        this.tvError = tvError;
        this.tvShareHint = tvShareHint;
        this.tvSubtitle = tvSubtitle;
        this.tvSwitchMode = tvSwitchMode;
        this.tvTitle = tvTitle;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * For callers with no parent: delegates with a null parent and no attaching, so the root gets
     * no layout params from a parent.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed to the inflater even when attaching, so inflate returns the layout root
        // rather than the parent. A non-null parent still supplies layout params for the root, and
        // the attach happens by hand on the next line.
        View view = inflater.inflate(R.layout.activity_login, parent, false);
        // Passing true requires a non-null parent, because addView is called on it directly.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View view) {
        // id always holds the id of the latest lookup. When a check fails, control drops past the
        // nested ifs with id still naming the first missing view. Lookups run in a fixed order,
        // btnSubmit first and tvTitle last, so views after the first gap are never looked up.
        int id = R.id.btnSubmit;
        // findChildViewById searches beneath the given root and returns null when no view carries
        // the id. The cast throws ClassCastException if the view found has another type.
        AppCompatButton btnSubmit = (AppCompatButton) ViewBindings.findChildViewById(view, id);
        if (btnSubmit != null) {
            id = R.id.etEmail;
            TextInputEditText etEmail = (TextInputEditText) ViewBindings.findChildViewById(view, id);
            if (etEmail != null) {
                id = R.id.etNickname;
                TextInputEditText etNickname = (TextInputEditText) ViewBindings.findChildViewById(view, id);
                if (etNickname != null) {
                    id = R.id.etPassword;
                    TextInputEditText etPassword = (TextInputEditText) ViewBindings.findChildViewById(view, id);
                    if (etPassword != null) {
                        id = R.id.progress;
                        ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
                        if (progress != null) {
                            id = R.id.tilNickname;
                            TextInputLayout tilNickname = (TextInputLayout) ViewBindings.findChildViewById(view, id);
                            if (tilNickname != null) {
                                id = R.id.tvError;
                                TextView tvError = (TextView) ViewBindings.findChildViewById(view, id);
                                if (tvError != null) {
                                    id = R.id.tvShareHint;
                                    TextView tvShareHint = (TextView) ViewBindings.findChildViewById(view, id);
                                    if (tvShareHint != null) {
                                        id = R.id.tvSubtitle;
                                        TextView tvSubtitle = (TextView) ViewBindings.findChildViewById(view, id);
                                        if (tvSubtitle != null) {
                                            id = R.id.tvSwitchMode;
                                            TextView tvSwitchMode = (TextView) ViewBindings.findChildViewById(view, id);
                                            if (tvSwitchMode != null) {
                                                id = R.id.tvTitle;
                                                TextView tvTitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (tvTitle != null) {
                                                    // Reached only when all eleven lookups succeeded.
                                                    // The cast requires the layout's top-level view to
                                                    // be a ScrollView.
                                                    return new ActivityLoginBinding((ScrollView) view, btnSubmit,
                                                            etEmail, etNickname, etPassword, progress, tilNickname,
                                                            tvError, tvShareHint, tvSubtitle, tvSwitchMode, tvTitle);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if tvError is absent, id equals R.id.tvError here, and the message reads
        // "Missing required view with ID: vip.newtools.app:id/tvError" in the package:type/entry
        // form that getResourceName returns.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
