/*
 * A header row with a switch, bound from a CustomSwitchHeader whose checked and disabled flags
 * drive the switch. toggle flips both the switch and the model's flag and then rebinds the
 * summary, so summary text that depends on the checked state refreshes. The switch view and model
 * are only set in bind, so toggle needs bind to have run first.
 */
package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.model.CustomSwitchHeader;

public class SdkHeaderSwitchView extends SdkHeaderView
{
    protected SwitchCompat switchView;
    private CustomSwitchHeader switchHeader;

    public SdkHeaderSwitchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkHeaderSwitchView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private void findSwitchView(){
        switchView = (SwitchCompat) findViewById(AppResources.Id.header_switch);
    }

    public void toggle() {
        switchView.toggle();
        switchHeader.checked = !switchHeader.checked;
        bindSummary();
    }

    @Override
    public void bind(final CustomHeader customHeader){
        super.bind(customHeader);
        // Looked up on each bind, after the base class has found its own views.
        findSwitchView();
        // A header that is not a CustomSwitchHeader makes this cast throw ClassCastException.
        switchHeader = (CustomSwitchHeader) customHeader;
        switchView.setChecked(switchHeader.checked);
        switchView.setEnabled(! switchHeader.disabled);
    }
}
