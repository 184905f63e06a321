/*
 * Builds the list of applications this sampler reports. It asks the package manager for activities
 * matching the standard main/launcher intent and a workspace main/launcher intent, and keeps those
 * whose package passes AppCatalog.isAppCataloged. Each entry's name comes from the application
 * label, its identifier from the package name and its label from the version name. The public
 * applications list is rebuilt under its own lock, deduplicated and sorted, for the paired
 * ApplicationListSerializer to read.
 */
package com.lanrilor.workspace.apps;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.lanrilor.bizlib.appmanagement.ApplicationEntry;
import com.lanrilor.bizlib.interrogator.BaseSampler;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.utility.SamplerTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class ApplicationListSampler extends BaseSampler {
    public final List<ApplicationEntry> applications = new ArrayList();

    public ApplicationListSampler() {
        super(SamplerTypes.getApplicationListSamplerType());
    }

    @Override
    protected SampleSource createSource() {
        return new ApplicationListSerializer(this);
    }

    @Override
    protected void collect() {
        // launcher activities and workspace launcher activities
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

        Intent workspaceIntent = new Intent("android.intent.action.WORKSPACE_MAIN");
        workspaceIntent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        // Workspace results are appended to the launcher results. An app with several matching
        // activities, or one matching both intents, therefore appears more than once until the set
        // below merges it.
        apps.addAll(pm.queryIntentActivities(workspaceIntent, 0));

        try {
            // Clearing and refilling happen under the list's lock. An exception thrown after clear
            // leaves the list empty, because addAll runs only after the loop.
            synchronized (applications) {
                applications.clear();
                // order by name, then by version
                Comparator<ApplicationEntry> comparator = new Comparator<ApplicationEntry>() {

                    @Override
                    public int compare(ApplicationEntry app1, ApplicationEntry app2) {
                        return compareEntries(app1, app2);
                    }

                    public int compareEntries(ApplicationEntry app1,
                            ApplicationEntry app2) {
                        if (app1.name.compareTo(app2.name) == 0) {
                            return app1.label.trim().compareTo(app2.label.trim());
                        } else {
                            return app1.name.compareTo(app2.name);
                        }
                    }

                };
                Set<ApplicationEntry> appList = new TreeSet<ApplicationEntry>(
                        comparator);

                for (ResolveInfo app : apps) {
                    ApplicationEntry entry = new ApplicationEntry();
                    ActivityInfo activityInfo = app.activityInfo;
                    // A result with no activity or application info skips this block, but an entry
                    // is still added, holding only ApplicationEntry's defaults.
                    if (activityInfo != null
                            && activityInfo.applicationInfo != null) {
                        String name = pm.getApplicationLabel(
                                activityInfo.applicationInfo).toString();
                        if (name != null) {
                            entry.name = name;
                        }

                        String identifier = activityInfo.applicationInfo.packageName;

                        // A package missing from the catalog is dropped entirely, because continue
                        // also skips the add below.
                        if(!AppCatalog.isAppCataloged(identifier)) {
                            continue;
                        }

                        if (identifier != null) {
                            entry.identifier = identifier;
                            // Only non-system packages get enabled set to false; system packages
                            // keep whatever default the entry has.
                            if ((activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                entry.enabled = false;
                            }
                            // getPackageInfo throws for a package that is no longer installed,
                            // which ends the whole collection in the catch below.
                            PackageInfo packageInfo = pm.getPackageInfo(identifier, 0);
                            if (packageInfo != null) {
                                String label = packageInfo.versionName;
                                if (label != null) {
                                    entry.label = label;
                                }
                            }
                        }
                    }
                    appList.add(entry);
                }
                // The set already iterates in comparator order, so the list receives its entries
                // sorted by name, then label.
                applications.addAll(appList);
                Collections.sort(applications, comparator);
            }
        } catch (Exception e) {
            Log.e("LanriLor", "Error in samping application list.", e);
        }
    }
}
