/*
 * Gives typed access to the sixteen child views of the main screen layout, plus its ScrollView
 * root. Callers create an instance through either inflate overload, which loads
 * R.layout.activity_main, or through bind on a view they already hold. bind looks up every child
 * before building the object, so no field is ever null afterwards. A missing id or a mismatched
 * view type makes bind throw instead of returning.
 */
package vip.newtools.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import vip.newtools.app.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Private; getRoot exposes it with the narrower ScrollView type that bind's cast guarantees.
     */
    @NonNull private final ScrollView rootView;
    /**
     * Bound as a plain TextView, not a button type. The cast in bind accepts any TextView
     * subclass, so callers get only the TextView API for it.
     */
    @NonNull public final TextView btnLogout;
    @NonNull public final AppCompatButton btnParse;
    @NonNull public final AppCompatButton btnPaste;
    @NonNull public final AppCompatButton btnSaveAll;
    @NonNull public final TextInputEditText etLink;
    /**
     * listResults and resultCard are cast to LinearLayout in bind. Changing either container's
     * type in the layout must be matched here, or binding fails with ClassCastException.
     */
    @NonNull public final LinearLayout listResults;
    @NonNull public final ProgressBar progress;
    @NonNull public final LinearLayout resultCard;
    @NonNull public final TextView tvClipHint;
    @NonNull public final TextView tvError;
    @NonNull public final TextView tvMetaAuthor;
    @NonNull public final TextView tvMetaTitle;
    @NonNull public final TextView tvMetaType;
    @NonNull public final TextView tvNotice;
    @NonNull public final TextView tvSelectHint;
    @NonNull public final TextView tvVersion;

    /**
     * Private, so only bind can create instances, and then only after every lookup has returned
     * non-null. It copies references and performs no checks itself.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull TextView btnLogout,
            @NonNull AppCompatButton btnParse, @NonNull AppCompatButton btnPaste,
            @NonNull AppCompatButton btnSaveAll, @NonNull TextInputEditText etLink,
            @NonNull LinearLayout listResults, @NonNull ProgressBar progress,
            @NonNull LinearLayout resultCard, @NonNull TextView tvClipHint,
            @NonNull TextView tvError, @NonNull TextView tvMetaAuthor, @NonNull TextView tvMetaTitle,
            @NonNull TextView tvMetaType, @NonNull TextView tvNotice,
            @NonNull TextView tvSelectHint, @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnLogout = btnLogout;
        this.btnParse = btnParse;
        this.btnPaste = btnPaste;
        this.btnSaveAll = btnSaveAll;
        this.etLink = etLink;
        this.listResults = listResults;
        this.progress = progress;
        this.resultCard = resultCard;
        this.tvClipHint = tvClipHint;
        this.tvError = tvError;
        this.tvMetaAuthor = tvMetaAuthor;
        this.tvMetaTitle = tvMetaTitle;
        this.tvMetaType = tvMetaType;
        this.tvNotice = tvNotice;
        this.tvSelectHint = tvSelectHint;
        this.tvVersion = tvVersion;
    }

    /**
     * Returns the top-level view that bind received, which is the view to hand to setContentView
     * or to add to a parent.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and attachToParent false. The root is then created without
     * parent layout params, and nothing is attached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so that the inflater returns the inflated root itself.
        // With true, the inflater would return the parent, and bind would search the wrong view.
        // When a parent is given, it still supplies layout params for the root.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        // attachToParent true needs a non-null parent, since addView is invoked on it with no null
        // check.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // id is overwritten before each lookup, so after a failed check it still holds the id that
        // was not found. The order runs btnLogout, btnParse, btnPaste, and so on through
        // tvVersion. Only the first missing view is ever reported, because later ids are not
        // looked up.
        int id = R.id.btnLogout;
        // findChildViewById returns null when nothing beneath the root has this id. The explicit
        // cast then decides the type, throwing ClassCastException on a mismatch rather than
        // returning null.
        TextView btnLogout = (TextView) ViewBindings.findChildViewById(view, id);
        if (btnLogout != null) {
            id = R.id.btnParse;
            AppCompatButton btnParse = (AppCompatButton) ViewBindings.findChildViewById(view, id);
            if (btnParse != null) {
                id = R.id.btnPaste;
                AppCompatButton btnPaste = (AppCompatButton) ViewBindings.findChildViewById(view, id);
                if (btnPaste != null) {
                    id = R.id.btnSaveAll;
                    AppCompatButton btnSaveAll = (AppCompatButton) ViewBindings.findChildViewById(view, id);
                    if (btnSaveAll != null) {
                        id = R.id.etLink;
                        TextInputEditText etLink = (TextInputEditText) ViewBindings.findChildViewById(view, id);
                        if (etLink != null) {
                            id = R.id.listResults;
                            LinearLayout listResults = (LinearLayout) ViewBindings.findChildViewById(view, id);
                            if (listResults != null) {
                                id = R.id.progress;
                                ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
                                if (progress != null) {
                                    id = R.id.resultCard;
                                    LinearLayout resultCard = (LinearLayout) ViewBindings.findChildViewById(view, id);
                                    if (resultCard != null) {
                                        id = R.id.tvClipHint;
                                        TextView tvClipHint = (TextView) ViewBindings.findChildViewById(view, id);
                                        if (tvClipHint != null) {
                                            id = R.id.tvError;
                                            TextView tvError = (TextView) ViewBindings.findChildViewById(view, id);
                                            if (tvError != null) {
                                                id = R.id.tvMetaAuthor;
                                                TextView tvMetaAuthor = (TextView) ViewBindings.findChildViewById(view, id);
                                                if (tvMetaAuthor != null) {
                                                    id = R.id.tvMetaTitle;
                                                    TextView tvMetaTitle = (TextView) ViewBindings.findChildViewById(view, id);
                                                    if (tvMetaTitle != null) {
                                                        id = R.id.tvMetaType;
                                                        TextView tvMetaType = (TextView) ViewBindings.findChildViewById(view, id);
                                                        if (tvMetaType != null) {
                                                            id = R.id.tvNotice;
                                                            TextView tvNotice = (TextView) ViewBindings.findChildViewById(view, id);
                                                            if (tvNotice != null) {
                                                                id = R.id.tvSelectHint;
                                                                TextView tvSelectHint = (TextView) ViewBindings.findChildViewById(view, id);
                                                                if (tvSelectHint != null) {
                                                                    id = R.id.tvVersion;
                                                                    TextView tvVersion = (TextView) ViewBindings.findChildViewById(view, id);
                                                                    if (tvVersion != null) {
                                                                        // Only reached with all sixteen children found. The
                                                                        // root is cast to ScrollView, so a layout whose
                                                                        // top-level view is another type fails here.
                                                                        return new ActivityMainBinding((ScrollView) view,
                                                                                btnLogout, btnParse, btnPaste, btnSaveAll,
                                                                                etLink, listResults, progress, resultCard,
                                                                                tvClipHint, tvError, tvMetaAuthor,
                                                                                tvMetaTitle, tvMetaType, tvNotice,
                                                                                tvSelectHint, tvVersion);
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
                        }
                    }
                }
            }
        }
        // Example: with btnPaste absent, the first two checks pass and the third fails, leaving id
        // as R.id.btnPaste. The message then ends with "vip.newtools.app:id/btnPaste".
        String missingId = view.getResources().getResourceName(id);
        // A missing view surfaces as NullPointerException, while a wrong view type surfaces as
        // ClassCastException. Code that guards a bind call needs to expect both.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
