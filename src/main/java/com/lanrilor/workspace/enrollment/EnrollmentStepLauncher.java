/*
 * Turns the server's next enrollment step into the matching wizard screen. launchStepWithExtras
 * reads the request type from a parsed enrollment message. Depending on the type, it builds an
 * in-app intent carrying that step's fields, hands off to a browser or a SAML view, or, for three
 * step types, makes another server call and recurses into launchStep with the new reply. Whenever
 * a screen is started, the current wizard activity is finished; an unsupported type only finishes
 * it. The ENROLLMENT_COMPLETE step and the MDM install-URL call both end at the native enroll
 * splash action, carrying a URL and a token.
 */
package com.lanrilor.workspace.enrollment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.profile.ProfileGroupFactory;
import com.lanrilor.workspace.profile.ProfileManager;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.utility.EnrollmentUtility;

import java.util.HashMap;

import org.json.JSONObject;

public class EnrollmentStepLauncher
{

	/**
	 * Same as launchStepWithExtras, with no caller-supplied extras.
	 */
	public static void launchStep(Activity currentWizardActivity, String nativeUrl,
			BaseEnrollmentMessage enrollMessage)
	{
		launchStepWithExtras(currentWizardActivity, nativeUrl, enrollMessage, null);
	}

	public static void launchStepWithExtras(Activity currentWizardActivity, String nativeUrl,
			BaseEnrollmentMessage enrollMessage, Bundle extras)
	{
		Intent intent = null;
		EnrollmentEnums.EnrollmentRequestType nextStep = enrollMessage.getRequestType();

		switch (nextStep)
		{

			case VALIDATE_GROUP_IDENTIFIER_SELECTOR:
				intent = new Intent("com.lanrilor.agent.action.VALIDATE_GROUP_SELECTOR_STEP");
				intent.putExtra("Groups", enrollMessage.getGroups());
				break;

			case VALIDATE_LOGIN_CREDENTIALS:
				intent = new Intent("com.lanrilor.agent.action.VALIDATE_LOGIN_STEP");
				intent.putExtra("EnableEmailPrompt", enrollMessage.isEmailPrompt());

				// Caller extras are merged only into the login and welcome steps; every other step
				// ignores them.
				putBundleExtras(intent, extras);
				break;

			case VALIDATE_ON_BEHALF_OF_USERNAME:
				String needsStagingUrl = enrollMessage.getStagingUrl();
				// A non-empty staging URL bypasses the wizard. The URL is opened in a viewer
				// without history, so the viewer is not kept on the back stack, and the wizard
				// screen is closed.
				if (needsStagingUrl.length() > 0)
				{
					// Open the staging URL instead of the next wizard step.
					Intent stagingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(needsStagingUrl));
					stagingIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					currentWizardActivity.startActivity(stagingIntent);
					currentWizardActivity.finish();
					return;
				}

				intent = new Intent("com.lanrilor.agent.action.VALIDATE_ON_BEHALF_OF_USER_STEP");
				break;

			case CONFIRM_ON_BEHALF_OF_USERNAME:
				intent = new Intent("com.lanrilor.agent.action.CONFIRM_ON_BEHALF_OF_USER_STEP");
				intent.putExtra("Username", enrollMessage.getUsername());
				intent.putExtra("EmailUserAccount", enrollMessage.getEmailUserAccount());
				intent.putExtra("EmailAddress", enrollMessage.getEmailAddress());
				break;

			case CREATE_NEW_ENROLLMENT_USER:
				intent = new Intent("com.lanrilor.agent.action.CREATE_NEW_ENROLLMENT_USER_STEP");
				intent.putExtra("Username", enrollMessage.getUsername());
				intent.putExtra("SecurityTypeList", enrollMessage.getSecurityTypes());
				intent.putExtra("MessageTypeList", enrollMessage.getMessageTypes());
				break;

			case VALIDATE_AUTHENTICATION_TOKEN:
				intent = new Intent("com.lanrilor.agent.action.VALIDATE_AUTH_TOKEN_STEP");
				break;

			case VALIDATE_DEVICE_DETAILS:
				intent = new Intent("com.lanrilor.agent.action.VALIDATE_DEVICE_DETAILS_STEP");
				// The owner and ownership maps travel as HashMap extras, which are Serializable.
				HashMap<String, Integer> ownerCodes = enrollMessage.getOwnerList();
				HashMap<String, Integer> ownershipValueList = enrollMessage.getOwnershipValues();
				intent.putExtra("OwnerCodes", ownerCodes);
				intent.putExtra("OwnershipValueList", ownershipValueList);
				intent.putExtra("PromptDeviceAssetNumber", enrollMessage.isPromptDeviceAssetNumber());
				intent.putExtra("PromptDeviceOwnership", enrollMessage.isPromptDeviceOwnership());
				intent.putExtra("DefaultDeviceOwnershipId", enrollMessage.getDefaultOwnershipId());
				break;

			case VALIDATE_EULA_ACCEPTANCE:
				intent = new Intent("com.lanrilor.agent.action.VALIDATE_EULA_STEP");
				intent.putExtra("EulaId", enrollMessage.getEulaId());
				intent.putExtra("EulaText", enrollMessage.getEulaText());
				break;

			case ENROLLMENT_BLOCKED:
				intent = new Intent("com.lanrilor.agent.action.ENROLLMENT_BLOCKED_STEP");
				intent.putExtra("EnrollmentBlockedMessage", enrollMessage.getBlockedMessage());
				break;

			// No intent is built here, so nothing is launched and the current activity stays open.
			case DISPLAY_MDM_INSTALLATION_MESSAGE:
				break;

			case CREATE_MDM_INSTALL_URL:
				// This returns directly because the helper starts the splash screen itself, or
				// stays on this screen after a failed reply.
				handleMdmInstallUrl(currentWizardActivity, nativeUrl, enrollMessage.getSessionId());
				return;
			case VALIDATE_DEVICE_RESTRICTIONS:
				// On success the nested call has already launched the next step. The break then
				// leaves intent null, so nothing else is started.
				handleDeviceRestrictions(currentWizardActivity, nativeUrl, enrollMessage.getSessionId());
				Logger.debug("ValidateDeviceRestrictions");
				break;

			case CREATE_DEVICE_AUTHENTICATION_TOKEN:
				handleDeviceAuthToken(currentWizardActivity, nativeUrl, enrollMessage.getSessionId());
				Logger.debug("CreateDeviceAuthenticationToken");
				break;

			case DO_SAML_AUTHENTICATION:
				String samlUrl = enrollMessage.getSamlUrl();
				// The SAML view receives the stored group id and beacon group code, plus nativeUrl
				// to continue enrollment afterwards.
				EnrollmentUtility.openSamlWebView(currentWizardActivity, enrollMessage.getServerAddress(), WorkspacePreferences.getInstance().getGroupId(), enrollMessage.getSessionId(),
						WorkspacePreferences.getInstance().getBeaconCustomerGroupCode(), samlUrl, nativeUrl);
				// Finish the current activity
				currentWizardActivity.finish();
				return;

			case DISPLAY_WELCOME_MESSAGE:
				intent = new Intent("com.lanrilor.agent.action.DISPLAY_WELCOME_MESSAGE_STEP");
				intent.putExtra("WelcomeMessageHeader", enrollMessage.getWelcomeHeader());
				intent.putExtra("WelcomeMessage", enrollMessage.getWelcomeMessage());

				putBundleExtras(intent, extras);
				break;

			case ENROLLMENT_COMPLETE:

				try
				{

					String enrolltoken = enrollMessage.getDeviceAuthenticationToken();
					// The token and user identifier are saved, the SSO policy version is fetched
					// and this package's auth timestamp is refreshed before the splash screen
					// starts.
					WorkspacePreferences.getInstance().setEnrollmentToken(enrolltoken);
					Intent modernEnrollIntent = new Intent(
							"com.lanrilor.intent.action.NATIVE_ENROLL_SPLASH_WS");
					modernEnrollIntent.putExtra("enrollUrl", nativeUrl);
					modernEnrollIntent.putExtra("enrollToken", enrolltoken);
					String sdkUserUid = enrollMessage.getUserIdentifier();
					WorkspacePreferences.getInstance().setUserIdentifier(sdkUserUid);

					SsoUtility ssoUtil = SsoUtility.getInstanceWithContext(WorkspaceApp.getAppContext());
					ssoUtil.getPolicyVersion();
					ssoUtil.updateAuthTimestampForPackage(currentWizardActivity.getPackageName());

					currentWizardActivity.startActivity(modernEnrollIntent);

					currentWizardActivity.finish();
					Logger.debug("Device successfully enrolled!");

					return;

				} catch (Exception e)
				{
					// On an exception the wizard activity is not finished, so the user stays on
					// the current screen.
					Logger.error("Device successfully enrolled! Exception", e);
					return;
				}
			// Step types with no case here close the wizard instead of leaving it on a stale
			// screen.
			default:
				Logger.error("Fatal enrollment error.  Step type " + nextStep
						+ " is not supported for native enrollment.");
				Logger.error("This may happen when the workflow has been changed on the console.");
				currentWizardActivity.finish();
				return;
		}

		// must add the native enrollment URL to the intent
		if (intent != null)
		{
			intent.putExtra("NativeUrl", nativeUrl);
			intent.putExtra("SessionId", enrollMessage.getSessionId());
			intent.setPackage(WorkspaceApp.getAppContext().getPackageName());

			currentWizardActivity.startActivity(intent);
			// Finish the current activity
			currentWizardActivity.finish();
		}
	}

	private static void putBundleExtras(Intent intent, Bundle extras)
	{
		if (extras != null)
		{
			intent.putExtras(extras);
		}
	}

	/**
	 * Requests an install URL for this device's OEM. On success it fetches that URL and expects a
	 * JSON body such as {"EnrollUrl":"…","Token":"…"}; if either key is missing, getString throws
	 * and the exception is only logged. On failure it shows the server's notification, if any.
	 */
	private static void handleMdmInstallUrl(Activity currentWizardActivity, String nativeEnrollUrl,
			String sessionId)
	{
		try
		{
			String oemId = LanriLorDevice.getOem();
			CreateMdmInstallUrlMessage msg = new CreateMdmInstallUrlMessage(nativeEnrollUrl, sessionId, oemId);
			msg.send();
			BaseEnrollmentMessage enrollMess = msg.parseResponse();
			if (enrollMess.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
			{
				final String installUrl = msg.getInstallUrl();
				if (installUrl.length() > 0)
				{
					// The anonymous subclass overrides getServerAddress so the GET goes to
					// installUrl rather than a configured server.
					HttpGetMessage getMsg = new HttpGetMessage(WorkspaceApp.getUserAgent())
					{
						@Override
						public ServerAddress getServerAddress()
						{
							return ServerAddress.fromUrl(installUrl, true);
						}
					};
					getMsg.send();
					// The response bytes are decoded with the platform default charset.
					String body = new String(getMsg.getServerResponse());
					WorkspacePreferences st = WorkspacePreferences.getInstance();
					// Install settings are stored whenever the reply includes them, even if the
					// fetched body turns out empty.
					if (msg.hasInstallSettings())
					{
						st.setInstallSettingsReceived(true);
						st.setInstallSettings(msg.getInstallSettings());
					}
					if (body.length() > 0)
					{
						JSONObject jb = new JSONObject(body);
						String enrollUrl = jb.getString("EnrollUrl");
						String token = jb.getString("Token");

						Intent intent = new Intent("com.lanrilor.intent.action.NATIVE_ENROLL_SPLASH_WS");
						intent.putExtra("enrollUrl", enrollUrl);
						intent.putExtra("enrollToken", token);
						currentWizardActivity.startActivity(intent);
						currentWizardActivity.finish();
					}
				}

			} else
			{
				if (enrollMess.getNotification().length() > 0)
				{
					AlertDialog.Builder builder;

					builder = new AlertDialog.Builder(currentWizardActivity);

					// The dialog cannot be cancelled with back. Its OK button does nothing beyond
					// the default dismiss, and the wizard stays on the current screen.
					builder.setCancelable(false).setPositiveButton(
							WorkspaceApp.getAppContext().getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
								}
							});
					builder.setMessage(enrollMess.getNotification());
					AlertDialog alert = builder.create();
					alert.show();
				}
			}

		} catch (Exception e)
		{
			Logger.error(e.getMessage(), e);
		}

	}

	private static void handleDeviceAuthToken(Activity currentWizardActivity, String nativeEnrollUrl,
			String sessionId)
	{
		try
		{
			CreateDeviceAuthenticationTokenMessage msg = new CreateDeviceAuthenticationTokenMessage(
					nativeEnrollUrl, sessionId);
			msg.send();
			BaseEnrollmentMessage enrollMess = msg.parseResponse();
			// The settings payload is applied before recursing, so profiles are installed before
			// the next step's screen appears.
			if (enrollMess.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
			{
				Logger.debug("createDeviceAuthenticationToken SUCCESS");
				String settingsPayload = msg.getSettingsPayload();
				applySettingsPayload(settingsPayload);
				launchStep(currentWizardActivity, nativeEnrollUrl, enrollMess);

			} else
			{
				Logger.debug("createDeviceAuthenticationToken ERROR");
			}
		} catch (Exception e)
		{
			// Only the exception message is logged here, without the stack trace.
			Logger.error(e.getMessage());
		}
	}

	/**
	 * A null or empty payload is ignored. Otherwise the received flag is set before installation,
	 * so it stays true even if installProfile throws.
	 */
	private static void applySettingsPayload(String settingsPayload)
	{
		if (settingsPayload == null || settingsPayload.length() == 0)
		{
			return;
		}
		WorkspacePreferences wp = WorkspacePreferences.getInstance();
		wp.setSettingsPayloadReceived(true);
		try
		{
			ProfileManager profileManager;
			profileManager = ProfileManager.getInstance();

			// The profile group factory must be set before installProfile runs.
			profileManager.setProfileGroupFactory(ProfileGroupFactory.getInstance());
			boolean compositePayload = profileManager.installProfile(settingsPayload);
			// When installProfile reports a composite payload, the passcode policy is fetched for
			// this app's own package.
			if (compositePayload)
			{
				SsoUtility ssoUtil = SsoUtility.getInstance();
				ssoUtil.getPasscodePolicy(WorkspaceApp.getAppContext().getPackageName());
			}
		} catch (Exception e)
		{
			Logger.error("Exception in processing Settings Payload", e);
		}
	}

	/**
	 * Posts the session to the device-restrictions endpoint. A SUCCESS reply is passed back into
	 * launchStep; an ERROR reply leaves the current screen open.
	 */
	private static void handleDeviceRestrictions(Activity currentWizardActivity, String nativeEnrollUrl,
			String sessionId)
	{
		try
		{
			ValidateDeviceRestrictionsMessage msg = new ValidateDeviceRestrictionsMessage(nativeEnrollUrl,
					sessionId);

			msg.send();
			BaseEnrollmentMessage enrollMess = msg.parseResponse();
			if (enrollMess.getEnrollmentStatus() == EnrollmentEnums.EnrollmentStatus.SUCCESS)
			{
				Logger.debug("handleDeviceRestrictions SUCCESS");
				launchStep(currentWizardActivity, nativeEnrollUrl, enrollMess);
			} else
			{
				Logger.debug("handleDeviceRestrictions ERROR");
			}
		} catch (Exception e)
		{
			Logger.error(e.getMessage(), e);
		}

	}

}
