/*
 * Asks the user for a Wi-Fi password when a profile group needs one, checks it against a
 * confirmation field, and stores it before reapplying the Wi-Fi profiles. performAction takes the
 * group id from the payload and builds the dialog. Two text watchers pass both fields to
 * updateConfirmState, which uses checkPasswords to set the confirmation label and to enable OK.
 * The positiveButton and confirmLabel fields are shared by these dialog callbacks. On OK, the
 * password is saved under a key chosen by the encryption type, and takeAction reapplies the
 * profiles.
 */
package com.lanrilor.workspace.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;

import java.util.Date;

public class WifiPasswordNotification extends BaseNotification {

    public static final NotificationType type = NotificationType.WIFI_PWD_NOTIFICATION;
    /**
     * Assigned in onShow, before any typing in the shown dialog can reach updateConfirmState.
     */
    private Button positiveButton;
    /**
     * Assigned when the dialog is built and rewritten by updateConfirmState on every edit.
     */
    private TextView confirmLabel;

    public WifiPasswordNotification(String title, String message, Date date, String payload, String wipePayload, int repeat) {
        super(title, message, date, payload, wipePayload, repeat);

    }

    @Override
    public NotificationType getType() {
        return type;
    }

    @Override
    public void performAction(Context context) {
        // The group id is the first token before the delimiter; a payload without the delimiter
        // yields the whole string as args[0].
        String[] args = super.getPayload().split("##TOKEN#DELIM##");
        showPasswordDialog(context, args[0], this);
    }

    @Override
    public void takeAction() {
        WifiProfileGroup pg = new WifiProfileGroup();
        pg.reapplyProfiles();
    }

	private void showPasswordDialog(final Context context, final String groupId, final BaseNotification notification) {

        final ProfileAdapter adapter = ProfileDatabaseManager.getInstance();
        final ProfileGroup group = adapter.getGroup(groupId);

        // A group that no longer exists drops the notification without showing a dialog.
        if (group == null) {
            NotificationHelper.removeNotification(this);
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.wifi_password_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final String encryptionType = group.getSettingValue("EncryptionType");
        // Two lookups: first the group's profileId value, then that profile's name, which the
        // message shows next to the group name.
        final String profileName = adapter.getProfileValue(adapter.getGroupValue(group.getUuid(), "profileId"), "name");

        builder.setTitle(R.string.wifi_pwd_required_title);
        builder.setMessage(context.getString(R.string.wifi_pwd_required_msg) + " - "
                + profileName + "-" + group.getName());
        builder.setView(layout);

        TextView lab1 = (TextView) layout.findViewById(R.id.wifi_label1);

        lab1.setText(context.getString(R.string.wifi_password_title));
        final EditText passwordField = (EditText) layout.findViewById(R.id.wifi_text1);
        confirmLabel = (TextView) layout.findViewById(R.id.wifi_label2);
        confirmLabel.setText(context.getString(R.string.wifi_confirm_password_title));
        final EditText confirmField = (EditText) layout.findViewById(R.id.wifi_text2);

        // WPA networks need a password of at least eight characters
        final boolean wpaRequired = (encryptionType != null) && (encryptionType.compareTo("WPA") == 0);

        // This replaces the label text set above with the rule in force, which is the
        // eight-character minimum for an exact, case-sensitive WPA match and the blank-entry
        // message otherwise.
        if (wpaRequired)
            lab1.setText(context.getString(R.string.wifi_password__minimum_eight_characters_msg));
        else
            lab1.setText(context.getString(R.string.wifi_confirm_password_blank_msg));

        // Both watchers read both fields, so editing either one rechecks the pair.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int arg1, int start, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = passwordField.getText().toString();
                String confirm = confirmField.getText().toString();

                updateConfirmState(context.getResources(), wpaRequired, pwd, confirm);
            }
        });

        confirmField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int arg1, int start, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd = passwordField.getText().toString();
                String confirm = confirmField.getText().toString();

                updateConfirmState(context.getResources(), wpaRequired, pwd, confirm);
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProfileAdapter adapter = ProfileDatabaseManager.getInstance();
                String password = passwordField.getText().toString();
                // For EAP, the password is stored as EnterprisePassword; any other or missing
                // encryption type stores it as Password.
                if (encryptionType != null && encryptionType.equals("EAP"))
                    adapter.addGroupProperty(groupId, password, "EnterprisePassword");
                else
                    adapter.addGroupProperty(groupId, password, "Password");

                WifiProfileGroup wifiProfileGroup = new WifiProfileGroup();
                // The notification is removed only when isPasswordRequired reports true; otherwise
                // it stays listed.
                if (wifiProfileGroup.isPasswordRequired()) {
                    NotificationHelper.removeNotification(notification);

                    // if there aren't any more Wifi notifications, cancel
                    int count = NotificationHelper.countByType(NotificationType.WIFI_PWD_NOTIFICATION);
                    // The shared status bar entry is cancelled only once no password notification
                    // of this type remains.
                    if(count == 0)
                        NotificationHelper2.cancelNotification890();
                }
                // Reapplies the Wi-Fi profiles so that the stored password is used.
                takeAction();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                positiveButton = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE);
                // OK starts disabled, so nothing can be saved until an edit makes checkPasswords
                // return 0.
                positiveButton.setEnabled(false);
            }
        });
        dialog.show();
    }

    private void updateConfirmState(Resources resources, boolean wpaRequired, String pwd, String confirm) {
        // WPA requires eight characters, while a minimum of zero accepts any non-empty entry.
        int length = wpaRequired ? 8 : 0;
        int state = checkPasswords(pwd, confirm, length);
        switch (state) {
            case 0:
                confirmLabel.setText(resources.getString(R.string.wifi_password_match_msg));
                break;
            case 1:
                confirmLabel.setText(resources.getString(R.string.wifi_confirm_password_blank_msg));
                break;
            case 2:
                confirmLabel.setText(resources.getString(R.string.wifi_password_no_match_msg));
                break;
            // A matching password that is too short shows the same text as a blank entry.
            case 3:
                confirmLabel.setText(resources.getString(R.string.wifi_confirm_password_blank_msg));
                break;
        }
        // Only a result of 0 enables OK.
        positiveButton.setEnabled(state == 0);
    }

    /**
     * Returns 1 if either field is empty, 2 if they differ, 0 if they match and reach length, and
     * 3 otherwise. For example, with length 8, abc123 in both fields is non-empty and equal, but 6
     * < 8, so the result is 3. With length 0, any equal non-empty pair gives 0.
     */
    public int checkPasswords(String pwd, String confirm, int length) {

        if ((pwd.length() == 0) || (confirm.length() == 0))
            return 1;

        if (pwd.compareTo(confirm) != 0)
            return 2;

        if ((pwd.length() >= length) && (confirm.length() >= length))
            return 0;

        return 3;
    }
}
