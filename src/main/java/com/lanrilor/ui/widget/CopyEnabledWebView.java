/*
 * A WebView that, on platforms below Lollipop, can replace the text-selection action mode with its
 * own menu holding a copy item. The copy item runs a script that reads the page selection and
 * hands it to the application's ClipPolicy, which init exposes to JavaScript as "AWJSInterface".
 * On platforms below KitKat the stock selection callback is also remembered, and a gesture
 * detector closes the custom mode on a single tap. actionMode, originalCallback and
 * gestureDetector are shared between startActionMode, the two inner classes and onTouchEvent.
 */
package com.lanrilor.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.webkit.WebView;

import com.lanrilor.clipboard.ClipPolicy;
import com.lanrilor.clipboard.ClipPolicyProvider;
import com.lanrilor.core.CoreResources;
import com.lanrilor.sdk.context.SDKContextHolder;

public class CopyEnabledWebView extends WebView {

    /**
     * Set when the custom action mode is created so a single tap can finish it; cleared on destroy
     * only below KitKat.
     */
    private ActionMode actionMode;
    /**
     * Set only below Lollipop and only when the application is a ClipPolicyProvider; null means
     * the stock action mode is always used.
     */
    private ClipPolicy jsInterface;
    /**
     * Stays null until a stock selection callback is intercepted below KitKat; until then
     * onTouchEvent forwards nothing.
     */
    private GestureDetector gestureDetector;
    /**
     * The stock selection callback kept so its onDestroyActionMode still runs when the replacement
     * mode ends.
     */
    private ActionMode.Callback originalCallback;

    /**
     * Uses the context held by SDKContextHolder, for creation without a caller-supplied context.
     */
    public CopyEnabledWebView() {
        // SDKContextHolder must already hold a context, since it is passed straight to the
        // one-argument constructor.
        this(SDKContextHolder.getInstance().getContext());
    }

    public CopyEnabledWebView(Context context) {
        super(context);
        init(context);
    }

    public CopyEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CopyEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        // The JavaScript bridge is added only below Lollipop, which matches startActionMode
        // returning the stock mode on Lollipop and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof ClipPolicyProvider) {
                jsInterface = ((ClipPolicyProvider) appContext).getClipPolicy();
                // The name must match the object the copy script calls; renaming one without the
                // other breaks copying.
                addJavascriptInterface(jsInterface, "AWJSInterface");
            }
        }
    }

    /**
     * Passes touch events to the gesture detector, if one is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // The detector's result is ignored: it only watches for single taps while the WebView
            // still handles every event.
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * On older platforms, replaces the selection action mode with one offering an option to copy the selected text
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startActionMode(callback);
        }
        // The stock mode is kept below Jelly Bean, when no policy was bound, or when the policy
        // reports isEnabled; only the remaining case gets the custom copy menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || jsInterface == null || jsInterface.isEnabled()) {
            return super.startActionMode(callback);
        }
        ViewParent parent = getParent();
        if (parent == null) {
            // Without a parent there is nothing to start the replacement mode on, so no action
            // mode is shown.
            return null;
        }
        // Below KitKat the stock selection callback is recognised by its class name; it is kept
        // and the tap detector installed so a later tap can end the custom mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && callback.getClass().toString().contains("SelectActionModeCallback")) {
                originalCallback = callback;
                gestureDetector = new GestureDetector(getContext(), new SingleTapListener());
        }
        // The parent starts the mode with ActionCallback instead of the callback supplied by the
        // WebView.
        return parent.startActionModeForChild(this, new ActionCallback());

    }

    private void copySelectedText() {
        //Call the javascript here
        String copyText = "javascript:" +
                "(function getSelectedText() {" +
                "var txt;" +
                "if (window.getSelection) {" +
                "txt = window.getSelection().toString();" +
                "} else if (window.document.getSelection) {" +
                "txt = window.document.getSelection().toString();" +
                "} else if (window.document.selection) {" +
                "txt = window.document.selection.createRange().text;" +
                "}" +
                "AWJSInterface.copyWebViewSelectedTextToClipboard(txt);" +
                "})()";

        // evaluateJavascript is used from KitKat on; earlier versions run the same script by
        // loading it as a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(copyText, null);
        } else {
            this.loadUrl(copyText);
        }
    }

    /**
     * Builds the replacement menu from the copy menu resource and ends the mode after any item is
     * tapped.
     */
    private class ActionCallback implements ActionMode.Callback{
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            // Only the copy item returns true; any other item also finishes the mode but reports
            // false.
            if (item.getItemId() == CoreResources.ViewIds.COPY_ITEM) {
                copySelectedText();
                mode.finish();
                result = true;
            } else {
                mode.finish();
            }
            return result;
        }

        @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so SingleTapListener can finish this mode on a tap.
            actionMode = mode;
            mode.getMenuInflater().inflate(CoreResources.Menus.COPY_MENU, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // From KitKat on, ending the mode clears the WebView's focus; below KitKat the stock
            // callback is told instead and the stored mode is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                CopyEnabledWebView.this.clearFocus();
            } else {
                if (originalCallback != null) {
                    originalCallback.onDestroyActionMode(mode);
                }
                actionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no update after creation.
            return false;
        }
    }

    /**
     * Ends the custom action mode on a single tap; only active when gestureDetector was created
     * below KitKat.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean result = false;
            // A tap with no open mode is ignored and reported as unhandled.
            if (actionMode != null) {
                actionMode.finish();
                result = true;
            }
            return result;
        }
    }
}
