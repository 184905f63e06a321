/*
 * Expandable list of profiles in which each group is a ProfileConfig from the caller's list and
 * its children are the ProfileGroup payloads returned by getPayloads. Group rows show the profile
 * name plus reapply and delete icons, which call back into the hosting ProfileActivity with the
 * group position kept in the icon's tag. Child rows show each payload's display name, marked when
 * its status calls for action or marks it disabled, together with its summary. The context is cast
 * to ProfileActivity for these callbacks and for visibility checks, so the adapter must be created
 * with that activity. Ids are plain positions and are not stable, and children are not selectable.
 */
package com.lanrilor.workspace.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.settings.ProfileActivity;

import java.util.List;

public class ProfileListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ProfileConfig> groups;

    public ProfileListAdapter(Context context, List<ProfileConfig> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each child lookup asks the profile for its payload list again and indexes it directly,
        // so childPosition must be below getChildrenCount for that group.
        ProfileConfig profile = (ProfileConfig) getGroup(groupPosition);
        List<ProfileGroup> profileVector = profile.getPayloads();
        return profileVector.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.expandable_listview_row_layout, parent, false);
            holder = new ChildHolder();
            holder.titleText = (TextView) convertView
                    .findViewById(R.id.listview_title);
            holder.descText = (TextView) convertView
                    .findViewById(R.id.listview_title_desc);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        ProfileGroup child = (ProfileGroup) getChild(groupPosition,
                childPosition);
        String groupName = child.getDisplayName();
        String groupNameString = null;
        // Status 2 or 0 needs user action, status 3 marks a disabled profile
        if ((child.getStatus() == 2)
                || (child.getStatus() == 0)) {
            // Subtitle strings come from WorkspaceApp's application context rather than from the
            // adapter's context.
            groupNameString = "*" + WorkspaceApp.getAppContext().getResources().getString(R.string.action_required_profile_subtitle);
        } else if (child.getStatus() == 3) {
            groupNameString = "*" + WorkspaceApp.getAppContext().getResources().getString(R.string.action_required_disabled_profile_subtitle);
        }
        // For example, a payload named "VPN" with status 0 shows as "VPN - *" followed by the
        // action-required subtitle; statuses other than 0, 2 and 3 leave the display name
        // unchanged.
        if (groupNameString != null) {
            groupName += " - " + groupNameString;
        }

        holder.titleText.setText(groupName);
        holder.descText.setText(child.getSummary());
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ProfileConfig profile = (ProfileConfig) getGroup(groupPosition);
        return (profile.getPayloads()).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.profile_group_listview_custom_row, parent, false);
            holder = new GroupHolder();
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.profile_group_name_phone);
            holder.reapplyButton = (ImageView) convertView
                    .findViewById(R.id.imageView_reapply);
            holder.deleteButton = (ImageView) convertView
                    .findViewById(R.id.imageView_delete);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        // Listeners are attached again on every bind, recycled rows included, and read the group
        // position from the icon's tag at click time. Because that tag is refreshed below on each
        // bind, a recycled row acts on the group it shows now.
        holder.reapplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity callingActivity = (ProfileActivity) context;
                callingActivity.reapplyProfileAt((Integer) v.getTag());
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity callingActivity = (ProfileActivity) context;
                callingActivity.deleteProfileAt((Integer) v.getTag());
            }
        });

        holder.deleteButton.setTag(groupPosition);
        holder.reapplyButton.setTag(groupPosition);

        // Both icons start out hidden and are shown only when the parent ExpandableListView
        // reports this group as expanded. Resetting them on collapsed groups keeps a recycled row
        // from an expanded group from showing its icons.
        boolean hidden = true;
        ProfileActivity profActivity = (ProfileActivity) context;
        if (((ExpandableListView) parent).isGroupExpanded(groupPosition)) {
            hidden = false;
            ProfileConfig profile = groups.get(groupPosition);
            // Delete is withheld when the profile blocks removal, when ProfileActivity reports it
            // as the active profile, or when it has an enabled item; reapply shows for every
            // expanded group.
            if (profile.isRemovalBlocked() || profActivity.isActiveProfile(profile) || profActivity.hasEnabledItem(profile)) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }
            holder.reapplyButton.setVisibility(View.VISIBLE);
        }

        if (hidden) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.reapplyButton.setVisibility(View.GONE);
        }

        holder.nameText.setText(((ProfileConfig) getGroup(groupPosition))
                .getName());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when a profile is deleted, so they cannot be
        // reported as stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only and take no selection.
        return false;
    }

    class GroupHolder {
        TextView nameText;
        ImageView reapplyButton;
        ImageView deleteButton;
    }

    class ChildHolder {
        TextView titleText;
        TextView descText;
    }
}
