package com.lanrilor.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.notification.BaseNotification;
import com.lanrilor.workspace.notification.NotificationStore;

/**
 * Draws launcher icons at the system icon size, and counts what the launcher badges.
 */
public final class IconUtils
{
    /** Translucency of catalog apps that are not installed yet. */
    private static final int CATALOG_ICON_ALPHA = 128;

    private IconUtils()
    {
    }

    private static int iconSize(Context context)
    {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * Draws the drawable into a square bitmap of the launcher icon size, keeping its aspect ratio.
     * A null drawable gives the system default activity icon.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context)
    {
        if (icon == null)
        {
            icon = context.getPackageManager().getDefaultActivityIcon();
        }
        int size = iconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        int drawWidth = size;
        int drawHeight = size;
        if (width > 0 && height > 0)
        {
            if (width > height)
            {
                drawHeight = (int) (size * (float) height / width);
            }
            else if (height > width)
            {
                drawWidth = (int) (size * (float) width / height);
            }
        }
        int left = (size - drawWidth) / 2;
        int top = (size - drawHeight) / 2;
        icon.setBounds(left, top, left + drawWidth, top + drawHeight);
        icon.draw(canvas);
        return bitmap;
    }

    public static Bitmap createIconBitmap(Context context, BitmapDrawable icon)
    {
        return createIconBitmap(icon, context);
    }

    public static Bitmap createSettingsIcon(Context context, Drawable icon)
    {
        return createIconBitmap(icon, context);
    }

    /**
     * A web clip icon: the page icon on a rounded white tile.
     */
    public static Bitmap createWebClipIcon(Context context, Bitmap icon)
    {
        int size = iconSize(context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        float radius = size / 8f;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        int inset = size / 8;
        Bitmap inner = createIconBitmap(new BitmapHolder(icon), context);
        canvas.drawBitmap(Bitmap.createScaledBitmap(inner, size - 2 * inset, size - 2 * inset, true), inset, inset, null);
        return bitmap;
    }

    /**
     * A catalog app that is not installed yet: its icon drawn translucent.
     */
    public static Bitmap createCatalogIcon(Context context, BitmapDrawable icon)
    {
        Bitmap source = createIconBitmap(icon, context);
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(CATALOG_ICON_ALPHA);
        new Canvas(bitmap).drawBitmap(source, 0, 0, paint);
        return bitmap;
    }

    /**
     * The icon at launcher size, for preference headers.
     */
    public static Drawable createIcon(Context context, BitmapDrawable icon)
    {
        return new BitmapDrawable(context.getResources(), createIconBitmap(icon, context));
    }

    /**
     * The icon style in use; only the default style, 0, exists in this build.
     */
    public static int getIconStyle()
    {
        return 0;
    }

    /**
     * Apps with a workspace entry that are workspace apps or cataloged, as HiddenAppsActivity lists
     * them.
     */
    public static int getHiddenAppCount()
    {
        Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
        intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        int count = 0;
        for (ResolveInfo app : WorkspaceApp.getAppContext().getPackageManager().queryIntentActivities(intent, 0))
        {
            String packageName = app.activityInfo == null ? null : app.activityInfo.packageName;
            if (packageName != null && WorkspaceNotifier.hasWorkspaceLauncher(packageName)
                    && (WorkspaceNotifier.isWorkspaceApp(packageName) || AppCatalog.isAppCataloged(packageName)))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Inbox notifications whose read state is still 0.
     */
    public static int getUnreadNotificationCount()
    {
        int count = 0;
        for (BaseNotification notification : NotificationStore.getAllNotifications())
        {
            if (notification.getReadState() == 0)
            {
                count++;
            }
        }
        return count;
    }
}
