/*
 * Turns a list of BaseNotification objects into rows for a ListView. getView inflates a row or
 * reuses a recycled one through a ViewHolder, then picks the row text: for three types it shows
 * the payload (only its first line plus "...") and otherwise the description. It styles the text
 * by read state, formats the received date and calls bindActionState to set the icons. The delete
 * icon opens a yes/no dialog whose positive action removes the notification from
 * NotificationHelper and from the shared items list, then refreshes the list.
 */
package com.lanrilor.workspace.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.utility.UiUtils;

import java.text.DateFormat;
import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    private final LayoutInflater inflater; // Used to inflate our listview_row
    private final List<BaseNotification> items; // Main list that is bound to the ListView
    /**
     * Reassigned on every getView call and read by bindActionState, so it always refers to the row
     * currently being bound.
     */
    ViewHolder holder;
    /**
     * Holds the second constructor argument, which supplies the colours and hosts the delete
     * dialog, while the inflater comes from the first argument.
     */
    private final Context context;
    /**
     * Formats received dates in the default locale with SHORT style for both date and time.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
            DateFormat.SHORT);

    /**
     * The list is stored by reference, so removals made by the delete dialog change the caller's
     * list too.
     */
    public NotificationListAdapter(final Context context, final Context frag,
            final List<BaseNotification> items) {
        this.context = frag;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id shifts once an earlier row is deleted.
        return position;
    }

    /**
     * Only changes the item's state and does not notify the adapter, so the row shows its read
     * styling only the next time the list redraws.
     */
    public void markRead(final int position) {
        final BaseNotification item = items.get(position);
        // 1 marks the notification as read
        item.setReadState(1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With no recycled row, the layout is inflated once and its child views are cached in a
        // new holder stored as the view's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.messages_listview_row,
                    parent, false);
            holder = new ViewHolder();
            holder.indicator = (ImageView) convertView
                    .findViewById(R.id.notification_type_indicator);
            holder.content = (TextView) convertView
                    .findViewById(R.id.listview_content);
            holder.time = (TextView) convertView
                    .findViewById(R.id.listview_time);
            holder.deleteIcon = (ImageView) convertView
                    .findViewById(R.id.delete_icon);
            convertView.setTag(holder);

        }

        else {
            // A recycled row already carries its holder, which saves repeating the findViewById
            // lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        BaseNotification profileNotification = (BaseNotification) getItem(position);
        SpannableString final_msg;

        // A null payload always falls back to the description, whatever the type.
        if (profileNotification.getPayload() == null) {
            final_msg = new SpannableString(profileNotification.getDescription());
        } else {

            if (profileNotification.getType().equals(
                    NotificationType.MESSAGE_RECEIVED) || profileNotification.getType().equals(
                            NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR) || profileNotification.getType().equals(
                                    NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION)) {

                String finalPayload = "";

                // A multi-line payload is cut to its first line, so "Update ready\nDetails"
                // becomes "Update ready...", while a single-line payload is shown unchanged.
                if (profileNotification.getPayload().split("\n").length > 1) {

                    finalPayload = profileNotification.getPayload().split("\n")[0] + "...";
                } else {
                    finalPayload = profileNotification.getPayload();
                }
                final_msg = new SpannableString(finalPayload);
            } else {
                final_msg = new SpannableString(profileNotification.getDescription());
            }
        }

        // Read state 1 gives plain text in the secondary colour, and any other value gives bold
        // white text for both the content and the time.
        if (profileNotification.getReadState() == 1) {
            final_msg.setSpan(new StyleSpan(Typeface.NORMAL), 0,
                    final_msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.content.setTextColor(context.getResources().getColor(
                    R.color.secondary_text));
            holder.time.setTextColor((context.getResources()
                    .getColor(R.color.secondary_text)));
        } else {
            final_msg.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    final_msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.content
                    .setTextColor(context.getResources().getColor(R.color.white));
            holder.time.setTextColor((context.getResources()
                    .getColor(R.color.white)));
        }
        holder.content.setText(final_msg);
        holder.time.setText(dateFormat.format(profileNotification
                .getReceivedDate()));
        // This call must come after holder is assigned above, because bindActionState reads the
        // shared field.
        bindActionState(profileNotification);

        // The listener is set again on each bind because a recycled row would otherwise keep the
        // listener for the position it showed before.
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	UiUtils.showDialogWithNegativeButton(context,WorkspaceApp.k().getResources().getString(
                        R.string.title_do_you_want_to_delete),WorkspaceApp.k().getResources().getString(
                                R.string.message_do_you_want_to_delete_notification) , 
                        WorkspaceApp.k().getResources().getString(R.string.yes), WorkspaceApp.k().getResources().getString(R.string.no), new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                                // The position captured at bind time is used both to remove the
                                // item from NotificationHelper and to drop it from the list, and
                                // notifyDataSetChanged then rebinds the remaining rows.
                                NotificationHelper.removeNotification(items
                                        .get(position));
                                items.remove(position);
                                NotificationListAdapter.this
                                        .notifyDataSetChanged();
                            }
                        });

            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views so that recycled rows skip the lookups.
     */
    private class ViewHolder {
        ImageView indicator;
        TextView content;
        TextView time;
        ImageView deleteIcon;
    }

    /**
     * Notifications of the four listed types and of the storage-permission type get read or unread
     * indicator and trash images plus a visible delete icon, and every other type gets the action
     * indicator with no delete option.
     */
    private void bindActionState(final BaseNotification profileNotification) {
        if (profileNotification.getType().equals(
                NotificationType.MESSAGE_RECEIVED) || profileNotification.getType().equals(
                        NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR) || profileNotification.getType().equals(
                                NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION)
                || profileNotification.getType().equals(
                        NotificationType.NEW_APPLICATION_DOWNLOAD)) {
            if (profileNotification.getReadState() == 1) {
                holder.indicator.setImageResource(R.drawable.notification_non_action);
                holder.deleteIcon.setImageResource(R.drawable.notifications_trash_read);
            } else {
                holder.indicator.setImageResource(R.drawable.notification_non_action_unread);
                holder.deleteIcon.setImageResource(R.drawable.notifications_trash);
            }
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else if (profileNotification.getType().equals(
                NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION)) {
            if (profileNotification.getReadState() == 1) {
                holder.indicator.setImageResource(R.drawable.notification_non_action);
                holder.deleteIcon.setImageResource(R.drawable.notifications_trash_read);
            } else {
                holder.indicator.setImageResource(R.drawable.notification_non_action_unread);
                holder.deleteIcon.setImageResource(R.drawable.notifications_trash);
            }
            holder.deleteIcon.setVisibility(View.VISIBLE);

        } else {
            holder.indicator.setImageResource(R.drawable.notification_action);
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between types.
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        }
    }
}
