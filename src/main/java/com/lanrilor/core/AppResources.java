/*
 * Mirrors core R resource ids into nested classes grouped by use, so callers write, for example,
 * AppResources.id.progress_bar. Several classes differ only in case (attr and Attrs, Id and id,
 * Layout, layout and layouts), and Java treats these as separate classes with separate fields.
 * Every member is a static final int, or an int array for styleables, assigned from R; no methods
 * are declared and nothing is computed.
 */
package com.lanrilor.core;

/**
 * Resource ids of the core library, grouped by use. Each field names the core R resource of the same name.
 */
public final class AppResources {

    /**
     * These are attribute ids, not resources: the value they stand for is looked up in the current
     * theme, for example with Theme.resolveAttribute, and can differ from one theme to another.
     */
    public static final class attr {
        public static final int alertDialogTheme = R.attr.alertDialogTheme;
        public static final int login_dialog_theme = R.attr.login_dialog_theme;
    }

    /**
     * A separate class from attr above, though the names differ only in case; splashProgressColor
     * is declared only here.
     */
    public static final class Attrs {
        public static final int splashProgressColor = R.attr.splashProgressColor;
    }

    /**
     * Color resource ids. The three color classes (color, ColorResources and Colors) share no
     * field, so each color has to be taken from the class that declares it.
     */
    public static final class color {
        public static final int next_action_progress_color = R.color.next_action_progress_color;
        public static final int preference_progress_color = R.color.preference_progress_color;
        public static final int preference_text_color = R.color.preference_text_color;
    }

    /**
     * The field names match their R names here, unlike in DrawableResources or layouts.
     */
    public static final class ColorResources {
        public static final int errorColor = R.color.errorColor;
        public static final int successColor = R.color.successColor;
    }

    public static final class Colors {
        public static final int buttonPressedColor = R.color.buttonPressedColor;
    }

    /**
     * Despite the class name, each field holds an R.string id, used with getString or setText and
     * never compared as a numeric code. Names keep the resource's own spelling, and similar names
     * are separate strings: certPinningFailed, certPinningFailedError and cert_pinning_failed are
     * three resources, as are no_network, noNetworkError and no_internet_connection.
     */
    public static final class ComplianceErrorCodes {
        public static final int account_locked = R.string.account_locked;
        public static final int adminNotificationChannelName = R.string.adminNotificationChannelName;
        public static final int appSettingsFetchFailedError = R.string.appSettingsFetchFailedError;
        public static final int authentication_error = R.string.authentication_error;
        public static final int availableAppsTitle = R.string.availableAppsTitle;
        public static final int cameraPermissionDenied = R.string.cameraPermissionDenied;
        public static final int cancel = R.string.cancel;
        public static final int categoryTitle = R.string.categoryTitle;
        public static final int certPinningFailed = R.string.certPinningFailed;
        public static final int certPinningFailedError = R.string.certPinningFailedError;
        public static final int cert_pinning_failed = R.string.cert_pinning_failed;
        public static final int change_passcode_description = R.string.change_passcode_description;
        public static final int change_passcode_hint = R.string.change_passcode_hint;
        public static final int clipboard_blocked_message = R.string.clipboard_blocked_message;
        public static final int compromisedProtectionFailure = R.string.compromisedProtectionFailure;
        public static final int configuration_error = R.string.configuration_error;
        public static final int confirm_passcode_action = R.string.confirm_passcode_action;
        public static final int confirm_passcode_hint = R.string.confirm_passcode_hint;
        public static final int copy_blocked_message = R.string.copy_blocked_message;
        /**
         * A plain string, separate from the quantity string Plurals.remaining_attempts, which
         * varies with the count.
         */
        public static final int credential_attempts_remaining = R.string.credential_attempts_remaining;
        public static final int defaultAccountName = R.string.defaultAccountName;
        public static final int default_message = R.string.default_message;
        public static final int device_not_enrolled = R.string.device_not_enrolled;
        public static final int device_not_found = R.string.device_not_found;
        /**
         * dismissLabel and dismiss_button are two resources; changing one leaves the other as it
         * was.
         */
        public static final int dismissLabel = R.string.dismissLabel;
        public static final int dismiss_button = R.string.dismiss_button;
        public static final int email_subject = R.string.email_subject;
        public static final int enrollmentStatusFailure = R.string.enrollmentStatusFailure;
        public static final int enter_passcode_description = R.string.enter_passcode_description;
        public static final int enter_passcode_hint = R.string.enter_passcode_hint;
        public static final int errorDialogTitle = R.string.errorDialogTitle;
        public static final int errorTitle = R.string.errorTitle;
        public static final int eulaFetchFailedError = R.string.eulaFetchFailedError;
        public static final int eula_accept_failed = R.string.eula_accept_failed;
        public static final int eula_accepted = R.string.eula_accepted;
        public static final int feedback_email_chooser_title = R.string.feedback_email_chooser_title;
        public static final int feedback_email_subject = R.string.feedback_email_subject;
        public static final int feedback_screenshot_toast = R.string.feedback_screenshot_toast;
        public static final int fingerprintListening = R.string.fingerprintListening;
        public static final int fingerprintNotEnrolled = R.string.fingerprintNotEnrolled;
        public static final int fingerprintNotRecognized = R.string.fingerprintNotRecognized;
        public static final int fingerprintRecognized = R.string.fingerprintRecognized;
        public static final int fullScreenProgressMessage = R.string.fullScreenProgressMessage;
        public static final int gatewayErrorWithCode = R.string.gatewayErrorWithCode;
        public static final int genericErrorWithCode = R.string.genericErrorWithCode;
        public static final int groupIdHint = R.string.groupIdHint;
        public static final int groupIdRequired = R.string.groupIdRequired;
        public static final int groupValidationFailed = R.string.groupValidationFailed;
        public static final int helpdesk_action_message = R.string.helpdesk_action_message;
        public static final int helpdesk_no_email = R.string.helpdesk_no_email;
        public static final int helpdesk_no_phone = R.string.helpdesk_no_phone;
        public static final int helpdesk_title = R.string.helpdesk_title;
        public static final int http_auth_title = R.string.http_auth_title;
        public static final int inactive_account = R.string.inactive_account;
        public static final int initializeFailedError = R.string.initializeFailedError;
        public static final int invalidTimeMessage = R.string.invalidTimeMessage;
        public static final int invalidTimeTitle = R.string.invalidTimeTitle;
        public static final int invalidUrlError = R.string.invalidUrlError;
        public static final int invalid_credentials = R.string.invalid_credentials;
        public static final int invalid_email_address = R.string.invalid_email_address;
        public static final int invalid_token = R.string.invalid_token;
        /**
         * negative_button and positive_button here are string ids only; the views they may label
         * are declared in the id classes.
         */
        public static final int negative_button = R.string.negative_button;
        public static final int network_error = R.string.network_error;
        public static final int newPasscodeError = R.string.newPasscodeError;
        public static final int nextActionLabel = R.string.nextActionLabel;
        public static final int next_action = R.string.next_action;
        public static final int noAnchorAppError = R.string.noAnchorAppError;
        public static final int noNetworkError = R.string.noNetworkError;
        public static final int noNetworkMessage = R.string.noNetworkMessage;
        public static final int no_internet_connection = R.string.no_internet_connection;
        public static final int no_network = R.string.no_network;
        public static final int offlineAccessExpired = R.string.offlineAccessExpired;
        public static final int offlineNotCompliant = R.string.offlineNotCompliant;
        public static final int openSettingsLabel = R.string.openSettingsLabel;
        public static final int otherAppInitAction = R.string.otherAppInitAction;
        public static final int otherAppInitMessage = R.string.otherAppInitMessage;
        public static final int passcodeProgressMessage = R.string.passcodeProgressMessage;
        /**
         * Two separate strings; nothing in this class chooses between the phone and tablet forms,
         * so the caller must pick one.
         */
        public static final int passcode_aborted_phone = R.string.passcode_aborted_phone;
        public static final int passcode_aborted_tablet = R.string.passcode_aborted_tablet;
        public static final int passcode_empty = R.string.passcode_empty;
        public static final int passcode_max_length = R.string.passcode_max_length;
        public static final int passcode_min_complex_chars = R.string.passcode_min_complex_chars;
        public static final int passcode_non_numeric = R.string.passcode_non_numeric;
        public static final int passcode_not_compliant = R.string.passcode_not_compliant;
        public static final int passcode_simple = R.string.passcode_simple;
        public static final int passcode_too_old = R.string.passcode_too_old;
        public static final int passcode_too_short = R.string.passcode_too_short;
        public static final int passcode_valid_hint = R.string.passcode_valid_hint;
        public static final int passcodes_match_hint = R.string.passcodes_match_hint;
        public static final int passcodes_mismatch_hint = R.string.passcodes_mismatch_hint;
        public static final int password_hint = R.string.password_hint;
        public static final int permissionDeniedMessage = R.string.permissionDeniedMessage;
        public static final int permissionRationaleButton = R.string.permissionRationaleButton;
        public static final int permissionRationaleMessage = R.string.permissionRationaleMessage;
        public static final int permissionRationaleTitle = R.string.permissionRationaleTitle;
        public static final int positive_button = R.string.positive_button;
        public static final int proceed = R.string.proceed;
        public static final int qrCodeValidationFailed = R.string.qrCodeValidationFailed;
        public static final int sdkSettingsFetchFailedError = R.string.sdkSettingsFetchFailedError;
        /**
         * A string resource like the others; reading it gives text, not the name of a running
         * process.
         */
        public static final int secondary_process_name = R.string.secondary_process_name;
        public static final int serverCommunicationError = R.string.serverCommunicationError;
        public static final int serverUrlHint = R.string.serverUrlHint;
        public static final int serverUrlRequired = R.string.serverUrlRequired;
        public static final int server_communication_failed = R.string.server_communication_failed;
        public static final int server_details_not_found = R.string.server_details_not_found;
        public static final int settingsAction = R.string.settingsAction;
        public static final int settingsFailureMessage = R.string.settingsFailureMessage;
        public static final int settings_fetch_failed = R.string.settings_fetch_failed;
        public static final int settings_title = R.string.settings_title;
        public static final int skip_button = R.string.skip_button;
        public static final int ssoNotificationChannelName = R.string.ssoNotificationChannelName;
        /**
         * Kept apart from credential_attempts_remaining, so each of the two can be worded on its
         * own.
         */
        public static final int token_attempts_remaining = R.string.token_attempts_remaining;
        public static final int token_hint = R.string.token_hint;
        public static final int token_required = R.string.token_required;
        public static final int unified_pin_notification_text = R.string.unified_pin_notification_text;
        public static final int unified_pin_notification_title = R.string.unified_pin_notification_title;
        /**
         * The last field; entries run in alphabetical order, so a new string fits in by name.
         */
        public static final int unknown_error = R.string.unknown_error;
        public static final int username_hint = R.string.username_hint;
    }

    /**
     * Dimension resources, read with getDimension or getDimensionPixelSize. They are not the same
     * as StyleableAttrs.SdkHeaderImageView_maxHeight and _maxWidth, which are positions in a
     * TypedArray and not sizes.
     */
    public static final class Dimen {
        public static final int header_image_max_height = R.dimen.header_image_max_height;
        public static final int header_image_max_width = R.dimen.header_image_max_width;
    }

    /**
     * The only drawable kept under its R name in lowercase; the others are in DrawableResources.
     */
    public static final class drawable {
        public static final int ic_fingerprint = R.drawable.ic_fingerprint;
    }

    /**
     * Field names here are camelCase forms of the snake_case R names: accountStyle reads
     * R.drawable.account_style, and defaultNotificationIcon reads
     * R.drawable.default_notification_icon. Only ic_email and ic_phone keep their R names.
     */
    public static final class DrawableResources {
        public static final int accountStyle = R.drawable.account_style;
        public static final int appsStyle = R.drawable.apps_style;
        public static final int defaultNotificationIcon = R.drawable.default_notification_icon;
        public static final int fingerprintError = R.drawable.fingerprint_error;
        public static final int fingerprintSuccess = R.drawable.fingerprint_success;
        public static final int ic_email = R.drawable.ic_email;
        public static final int ic_phone = R.drawable.ic_phone;
        public static final int upArrow = R.drawable.up_arrow;
    }

    /**
     * View ids that share no field with the lowercase id class below, so a missing name in one has
     * to be looked for in the other.
     */
    public static final class Id {
        public static final int bottom_shadow = R.id.bottom_shadow;
        public static final int categories_container = R.id.categories_container;
        public static final int custom_headers_container = R.id.custom_headers_container;
        public static final int header_switch = R.id.header_switch;
        public static final int helpdesk_action_button = R.id.helpdesk_action_button;
        public static final int helpdesk_item_icon = R.id.helpdesk_item_icon;
        public static final int helpdesk_item_text = R.id.helpdesk_item_text;
        public static final int helpdesk_list = R.id.helpdesk_list;
        public static final int helpdesk_title = R.id.helpdesk_title;
        public static final int settings_detail_container = R.id.settings_detail_container;
        public static final int settings_main_container = R.id.settings_main_container;
        public static final int top_shadow = R.id.top_shadow;
    }

    /**
     * View ids looked up with findViewById, which returns null when the inflated layout does not
     * declare the id.
     */
    public static final class id {
        public static final int back_button = R.id.back_button;
        /**
         * R.id.brand_logo differs from R.id.brandLogo in IdResources; the two ids are not
         * interchangeable.
         */
        public static final int brand_logo = R.id.brand_logo;
        public static final int dialog_message = R.id.dialog_message;
        public static final int extra_row = R.id.extra_row;
        public static final int feedback_item_text = R.id.feedback_item_text;
        public static final int first_input_field = R.id.first_input_field;
        public static final int forgot_link = R.id.forgot_link;
        /**
         * These two are the same R ids that HubResources.ViewIds exposes as EDIT_TEXT and
         * INPUT_LAYOUT, so renaming either in R changes both classes.
         */
        public static final int input_edit_text = R.id.input_edit_text;
        public static final int input_layout = R.id.input_layout;
        public static final int input_switcher = R.id.input_switcher;
        /**
         * The field name differs from its resource: a layout declares this view as accept_btn.
         */
        public static final int next_action_button = R.id.accept_btn;
        public static final int next_action_message = R.id.next_action_message;
        public static final int next_action_progress = R.id.next_action_progress;
        public static final int next_action_root = R.id.next_action_root;
        public static final int next_action_view = R.id.next_action_view;
        public static final int passcode_field = R.id.passcode_field;
        public static final int password = R.id.password;
        public static final int progress_bar = R.id.progress_bar;
        public static final int progress_button_progress = R.id.progress_button_progress;
        public static final int progress_button_text = R.id.progress_button_text;
        public static final int scroll_view = R.id.scroll_view;
        public static final int second_input_field = R.id.second_input_field;
        /**
         * Likewise, this field reads R.id.reject_btn.
         */
        public static final int secondary_action_button = R.id.reject_btn;
        public static final int submit_button = R.id.submit_button;
        public static final int switch_auth_button = R.id.switch_auth_button;
        public static final int username = R.id.username;
        public static final int web_view = R.id.web_view;
    }

    /**
     * camelCase view ids that live in R apart from the snake_case ids in id; fingerprintIcon and
     * the other fingerprint ids go with LayoutResources.fingerprintDialog only as far as that
     * layout declares them.
     */
    public static final class IdResources {
        public static final int brandLogo = R.id.brandLogo;
        public static final int fingerprintCancelButton = R.id.fingerprintCancelButton;
        public static final int fingerprintHint = R.id.fingerprintHint;
        public static final int fingerprintIcon = R.id.fingerprintIcon;
        public static final int fingerprintProgress = R.id.fingerprintProgress;
        public static final int fingerprintStatus = R.id.fingerprintStatus;
        public static final int fragmentContainer = R.id.fragmentContainer;
        public static final int groupIdInput = R.id.groupIdInput;
        public static final int nextAction = R.id.nextAction;
        public static final int qrCodeDiscovery = R.id.qrCodeDiscovery;
        public static final int scrollView = R.id.scrollView;
        public static final int serverUrlInput = R.id.serverUrlInput;
    }

    /**
     * Of the classes listed here, only Ids holds view ids whose names start with splash; the
     * splash layout, theme and attribute are in Layouts, Styles and Attrs.
     */
    public static final class Ids {
        public static final int primaryButton = R.id.primaryButton;
        public static final int secondaryButton = R.id.secondaryButton;
        public static final int splashLogo = R.id.splashLogo;
        public static final int splashProgress = R.id.splashProgress;
        public static final int splashTopView = R.id.splashTopView;
        public static final int statusText = R.id.statusText;
    }

    /**
     * Layout ids passed to LayoutInflater.inflate or setContentView. This class holds settings and
     * helpdesk layouts only; other layouts are split among layout, LayoutResources, Layouts and
     * layouts.
     */
    public static final class Layout {
        public static final int header_category_view = R.layout.header_category_view;
        public static final int helpdesk_bottom_sheet = R.layout.helpdesk_bottom_sheet;
        public static final int helpdesk_item = R.layout.helpdesk_item;
        public static final int settings_fragment = R.layout.settings_fragment;
        public static final int settings_list_fragment = R.layout.settings_list_fragment;
    }

    public static final class layout {
        /**
         * The same layout that HubResources.LayoutIds.INPUT_FIELD names, so both classes inflate
         * one file.
         */
        public static final int aw_input_field = R.layout.aw_input_field;
        public static final int aw_next_action_view = R.layout.aw_next_action_view;
        public static final int aw_preference_progress_button = R.layout.aw_preference_progress_button;
        public static final int enter_passcode_fragment = R.layout.enter_passcode_fragment;
        public static final int feedback_spinner_item = R.layout.feedback_spinner_item;
        public static final int http_auth_dialog = R.layout.http_auth_dialog;
        public static final int message_dialog = R.layout.message_dialog;
        public static final int saml_fragment = R.layout.saml_fragment;
        public static final int set_passcode_fragment = R.layout.set_passcode_fragment;
        public static final int token_fragment = R.layout.token_fragment;
        public static final int username_password_fragment = R.layout.username_password_fragment;
    }

    /**
     * camelCase names over snake_case resources: passcodeActivity reads
     * R.layout.passcode_activity.
     */
    public static final class LayoutResources {
        public static final int fingerprintDialog = R.layout.fingerprint_dialog;
        public static final int passcodeActivity = R.layout.passcode_activity;
        public static final int serverUrlActivity = R.layout.server_url_activity;
    }

    public static final class Layouts {
        public static final int splashLayout = R.layout.splash_layout;
    }

    /**
     * A separate class from Layouts above; sdkHeader reads R.layout.sdk_header and sdkHeaderSwitch
     * reads R.layout.sdk_header_switch.
     */
    public static final class layouts {
        public static final int sdkHeader = R.layout.sdk_header;
        public static final int sdkHeaderSwitch = R.layout.sdk_header_switch;
    }

    /**
     * A quantity string, read with Resources.getQuantityString(id, count, args), which picks the
     * form from the count under the locale's rules: in English a count of 1 takes the "one" form
     * and 3 takes "other".
     */
    public static final class Plurals {
        public static final int remaining_attempts = R.plurals.remaining_attempts;
    }

    /**
     * Holds only action_next; every other string id sits in ComplianceErrorCodes.
     */
    public static final class string {
        public static final int action_next = R.string.action_next;
    }

    /**
     * Style resources, passed as a theme, for example to a dialog constructor or
     * ContextThemeWrapper. They are not interchangeable with attr.alertDialogTheme and
     * attr.login_dialog_theme, which are attributes that a theme resolves.
     */
    public static final class style {
        public static final int alert_dialog_style = R.style.alert_dialog_style;
        public static final int login_dialog = R.style.login_dialog;
    }

    /**
     * Each int array goes to obtainStyledAttributes, and each int field prefixed with that array's
     * name is an index into the TypedArray it returns. For example, SdkHeaderImageView_maxHeight
     * is read from the array obtained with SdkHeaderImageView; used with another array's
     * TypedArray it would read an unrelated attribute.
     */
    public static final class StyleableAttrs {
        public static final int[] SdkHeaderCategoryView = R.styleable.SdkHeaderCategoryView;
        public static final int SdkHeaderCategoryView_showBottomShadow = R.styleable.SdkHeaderCategoryView_showBottomShadow;
        public static final int SdkHeaderCategoryView_showTopShadow = R.styleable.SdkHeaderCategoryView_showTopShadow;
        public static final int SdkHeaderCategoryView_title = R.styleable.SdkHeaderCategoryView_title;
        public static final int[] SdkHeaderImageView = R.styleable.SdkHeaderImageView;
        public static final int SdkHeaderImageView_maxHeight = R.styleable.SdkHeaderImageView_maxHeight;
        public static final int SdkHeaderImageView_maxWidth = R.styleable.SdkHeaderImageView_maxWidth;
        /**
         * The array fields hold the R arrays themselves, not copies.
         */
        public static final int[] progressButton = R.styleable.progressButton;
        public static final int progressButton_progressColor = R.styleable.progressButton_progressColor;
        public static final int progressButton_text = R.styleable.progressButton_text;
        public static final int progressButton_textColor = R.styleable.progressButton_textColor;
    }

    /**
     * Styles and StyleResources are separate classes with one theme each: sdkLoginTheme is here
     * and splashTheme is in Styles.
     */
    public static final class StyleResources {
        public static final int sdkLoginTheme = R.style.sdkLoginTheme;
    }

    public static final class Styles {
        public static final int splashTheme = R.style.splashTheme;
    }
}
