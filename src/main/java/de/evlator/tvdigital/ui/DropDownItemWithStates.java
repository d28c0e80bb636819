/*
 * Shows the child with id item_image only while this row is pressed or selected, and sets it to
 * GONE otherwise. setPressed and setSelected each store their flag and then recompute the child's
 * visibility from all flags. The child is found in onFinishInflate, so calls before that only
 * record the flags.
 */
package de.evlator.tvdigital.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.lorvanix.base.R;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class DropDownItemWithStates extends LinearLayout
{
    private enum VIEW_STATE
    {
        STATE_PRESSED,
        STATE_SELECTED
    }

    private View mView;
    /**
     * One flag per state, indexed by the enum's ordinal; any true flag makes the image visible.
     */
    private boolean[] mStates = new boolean[VIEW_STATE.values().length];
    private ReentrantLock mLock = new ReentrantLock();

    public DropDownItemWithStates(Context context)
    {
        this(context, null);
    }

    public DropDownItemWithStates(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DropDownItemWithStates(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DropDownItemWithStates(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mView = findViewById(R.id.item_image);
    }

    private void init()
    {
        Arrays.fill(mStates, false);
    }

    private void updateState()
    {
        if (mView != null)
        {
            mLock.lock();
            try
            {
                // ORs all flags: e.g. pressed true and selected false gives visible.
                boolean vis = false;
                for (boolean stat : mStates)
                    vis |= stat;

                // Visibility is changed only when it differs from the wanted state.
                if ((vis && mView.getVisibility() != View.VISIBLE) || (!vis && mView.getVisibility() != View.GONE))
                {
                    mView.setVisibility(vis ? View.VISIBLE : View.GONE);
                }
            }
            finally
            {
                mLock.unlock();
            }
        }
    }

    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);

        mStates[VIEW_STATE.STATE_SELECTED.ordinal()] = selected;

        updateState();
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);

        mStates[VIEW_STATE.STATE_PRESSED.ordinal()] = pressed;

        updateState();
    }
}
