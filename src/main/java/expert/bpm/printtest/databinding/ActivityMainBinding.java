/*
 * Binds the activity_main layout's eight required child views to typed final fields, so callers
 * reach them without repeated lookups. inflate builds the view tree from the layout, optionally
 * adds it to the given parent, and then hands it to bind. bind looks up each view by id in a fixed
 * order and builds an instance only when every one is found. The root view must be a LinearLayout,
 * because bind casts it to one.
 */
package expert.bpm.printtest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import expert.bpm.printtest.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated tree, handed back by getRoot.
     */
    private final LinearLayout rootView;

    public final Button btnSelectPrinter;

    public final Button btnStart;

    public final Button btnStop;

    public final Button btnTestPrint;

    public final ScrollView logScroll;

    public final TextView tvLog;

    public final TextView tvPrinterStatus;

    public final TextView tvServiceStatus;

    private ActivityMainBinding(LinearLayout rootView, Button btnSelectPrinter, Button btnStart,
            Button btnStop, Button btnTestPrint, ScrollView logScroll, TextView tvLog,
            TextView tvPrinterStatus, TextView tvServiceStatus) {
        this.rootView = rootView;
        this.btnSelectPrinter = btnSelectPrinter;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.btnTestPrint = btnTestPrint;
        this.logScroll = logScroll;
        this.tvLog = tvLog;
        this.tvPrinterStatus = tvPrinterStatus;
        this.tvServiceStatus = tvServiceStatus;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and false, so the root is inflated without a parent's layout params
        // and stays detached.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false and adds the view by hand afterwards; if
        // attachToParent is true, parent must not be null or addView throws.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of this labeled block with id still holding the id that
        // failed, so the error below names the first missing view. For example, if btnStart is
        // absent, id equals R.id.btnStart and the lookups from btnStop onward never run.
        missingId: {
            id = R.id.btnSelectPrinter;
            Button btnSelectPrinter = ViewBindings.findChildViewById(rootView, id);
            if (btnSelectPrinter == null) {
                break missingId;
            }

            id = R.id.btnStart;
            Button btnStart = ViewBindings.findChildViewById(rootView, id);
            if (btnStart == null) {
                break missingId;
            }

            id = R.id.btnStop;
            Button btnStop = ViewBindings.findChildViewById(rootView, id);
            if (btnStop == null) {
                break missingId;
            }

            id = R.id.btnTestPrint;
            Button btnTestPrint = ViewBindings.findChildViewById(rootView, id);
            if (btnTestPrint == null) {
                break missingId;
            }

            id = R.id.logScroll;
            ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
            if (logScroll == null) {
                break missingId;
            }

            id = R.id.tvLog;
            TextView tvLog = ViewBindings.findChildViewById(rootView, id);
            if (tvLog == null) {
                break missingId;
            }

            id = R.id.tvPrinterStatus;
            TextView tvPrinterStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvPrinterStatus == null) {
                break missingId;
            }

            id = R.id.tvServiceStatus;
            TextView tvServiceStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvServiceStatus == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, btnSelectPrinter, btnStart,
                    btnStop, btnTestPrint, logScroll, tvLog, tvPrinterStatus, tvServiceStatus);
        }
        // Reached only through a break; getResourceName turns the failing id into its resource
        // name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
