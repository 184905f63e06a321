/*
 * Holds a launcher shortcut's title, launch intent and icon on top of the ItemInfo layout fields.
 * It is built empty or copied from an AppEntry, and a set…Activity method may rebuild its intent.
 * Its icon is fetched lazily from an IconCache, and toContentValues writes it as a row whose icon
 * columns depend on customIcon and isBlank.
 */
package com.lanrilor.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.lanrilor.workspace.R;

/**
 * Represents an intent and meta-data that defines a Workspace app on the launcher.
 */
class ShortcutInfo extends ItemInfo {
    CharSequence title;
    /**
     * Set only by getIcon when the cache returned its default icon; such bitmaps are then not
     * saved.
     */
    boolean isBlank;
    /**
     * True only when the constructor substituted the settings icon.
     */
    boolean customIcon;

    /**
     * The intent used to start the application.
     */
    Intent intent;

    /**
     * The resource of the icon, if any.
     */
    Intent.ShortcutIconResource iconResource;

    private Bitmap icon;

    ShortcutInfo() {
        itemType = 1;
    }

    public ShortcutInfo(AppEntry appEntry) {
        super(appEntry);
        title = appEntry.title.toString();
        // A copy, so changes here leave the entry's intent alone.
        intent = new Intent(appEntry.intent);
        // For the settings action with a non-zero icon style, a bundled drawable becomes the icon,
        // and it replaces the entry's icon as well.
        if (appEntry.intent.getAction().equals("lanrilor.intent.action.VIEW_WORKSPACE_SETTINGS") && IconUtils.getIconStyle() != 0) {
            Bitmap settingsBitmap = BitmapFactory.decodeResource(WorkspaceApp.getAppContext().getResources(), R.drawable.workspace_setting);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(WorkspaceApp.getAppContext().getResources(), settingsBitmap);
            appEntry.icon = IconUtils.createIconBitmap(WorkspaceApp.getAppContext(), bitmapDrawable);
            icon = appEntry.icon;
            customIcon = true;
        } else {
            customIcon = false;
        }
    }

    public void setIcon(Bitmap b) {
        icon = b;
    }

    /**
     * Only the first call with a null icon queries the cache and sets isBlank; setIcon leaves
     * isBlank as it was.
     */
    public Bitmap getIcon(IconCache iconCache) {
        if (icon == null) {
            icon = iconCache.getIcon(intent);
            isBlank = iconCache.isDefaultIcon(icon);
        }
        return icon;
    }

    final void setLauncherActivity(ComponentName component, int launchFlags) {
        this.intent = new Intent(Intent.ACTION_MAIN);
        this.intent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.intent.setComponent(component);
        this.intent.setFlags(launchFlags);
        this.itemType = 0;
    }

    final void setWorkspaceLauncherActivity(ComponentName component, int launchFlags) {
        this.intent = new Intent("android.intent.action.WORKSPACE_MAIN");
        this.intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        // A "_WS" suffix is added to the class name, so p.Main becomes p.Main_WS;
        // setWorkspaceActivity keeps the name unchanged.
        ComponentName newComponentName = new ComponentName(component.getPackageName(), component.getClassName() + "_WS");
        this.intent.setComponent(newComponentName);
        this.intent.setFlags(launchFlags);
        this.itemType = 0;
    }

    final void setWorkspaceActivity(ComponentName component, int launchFlags) {
        this.intent = new Intent("android.intent.action.WORKSPACE_MAIN");
        this.intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        ComponentName newComponentName = new ComponentName(component.getPackageName(), component.getClassName());
        this.intent.setComponent(newComponentName);
        this.intent.setFlags(launchFlags);
        this.itemType = 0;
    }

    @Override
    void recycle() {
        super.recycle();
    }

    @Override
    void toContentValues(ContentValues values) {
        super.toContentValues(values);
        values.put("title", title != null ? title.toString() : null);
        values.put("intent", intent != null ? intent.toUri(0) : null);

        String packageName = intent != null && intent.getComponent() != null ? intent.getComponent().getPackageName() : null;
        values.put("iconPackage", packageName);
        // Custom icons are saved as type 1 with the bitmap. Others are saved as type 0, with the
        // bitmap unless it is blank, and with the resource package and name when set; that package
        // replaces the component package.
        if (customIcon) {
            values.put("iconType", 1);
            putIcon(values, icon);
        } else {
            if (!isBlank) {
                putIcon(values, icon);
            }
            values.put("iconType", 0);
            if (iconResource != null) {
                values.put("iconPackage", iconResource.packageName);
                values.put("iconResource", iconResource.resourceName);
            }
        }
    }

    @Override
    public String toString() {
        return "ShortcutInfo(title=" + title.toString() + ")";
    }
}
