package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toolbar;

import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.events.OrderBackEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * The order screen's toolbar: a logo at the start, a title and a call icon at the end. In BACK
 * mode its logo goes back a step.
 */
public class MenuToolbar extends Toolbar {

    private final ImageView mCall;
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCall = new ImageView(context);
        mCall.setImageResource(android.R.drawable.sym_action_call);
        addView(mCall, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
        setNavigationOnClickListener(view -> {
            if (mMode == ToolbarMode.BACK) {
                EventBus.getDefault().post(new OrderBackEvent(false));
            }
        });
    }

    /** The logo is the toolbar's navigation button. */
    @Override
    public void setLogo(int resId) {
        setNavigationIcon(resId);
    }

    public void setMode(ToolbarMode mode) {
        mMode = mode;
    }

    public void setCallVisablility(boolean visible) {
        mCall.setVisibility(visible ? VISIBLE : GONE);
    }
}
