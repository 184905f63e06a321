/*
 * Adds long-press tooltips that show a view's content description in a custom Toast placed next to
 * the view. The listener set by setLongClickTooltip calls showTooltip, and its return value
 * decides whether the long press is consumed.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;

public class TooltipHelper
{

	public static void setLongClickTooltip(View view)
	{
		view.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				return showTooltip(view, view.getContentDescription());
			}
		});
	}

	private static boolean showTooltip(View view, CharSequence text)
	{
		// With no description the method returns false, so the long press is left unconsumed.
		if (TextUtils.isEmpty(text))
		{
			return false;
		}

		int[] screenPos = new int[2]; // origin is device display
		Rect displayFrame = new Rect();
		view.getLocationOnScreen(screenPos);
		view.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = view.getContext();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();
		final int viewCenterX = screenPos[0] + viewWidth / 2;
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		float density = context.getResources().getDisplayMetrics().density;
		// This is 48 dp in pixels; at density 2.0 it is 96 pixels.
		int heightHint = (int) (48 * density);

		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.tool_tip_toast_layout, null);
		TextView toastText = (TextView) layout.findViewById(R.id.text);
		toastText.setText(text);
		Toast toast = new Toast(WorkspaceApp.getAppContext());

		// Views close to the top of the screen get the tooltip below them, others above them
		boolean showArrowUp = screenPos[1] < heightHint;
		if (showArrowUp)
		{
			// The horizontal offset is measured from the screen center: on a 1080-pixel screen, a
			// view centered at x=900 gives 900-540=360. The vertical offset puts the toast's top
			// at the view's bottom edge within the visible frame.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, screenPos[1] - displayFrame.top + viewHeight);
		}
		else
		{
			// The offset from the frame bottom equals the distance up to the view's top, so the
			// toast's bottom sits at the view's top edge.
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, viewCenterX - screenWidth / 2, displayFrame.bottom-screenPos[1]);
		}

		toast.setView(layout);
		toast.show();

		return true;
	}

}
