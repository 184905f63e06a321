/*
 * Adds, re-prioritises, enables and removes saved Wi-Fi networks through the platform WifiManager,
 * driven by a ProfileSettings payload. setupNetwork is the main path: before Marshmallow it first
 * looks for saved networks with the same SSID and stops if one exists; otherwise addNetwork builds
 * a WifiConfiguration whose key settings follow the payload's security type (WEP, open, EAP or
 * pre-shared key) and registers it. For EAP, certificates are first offered to an enterprise
 * manager, and only when that path is not taken are the enterprise fields written, through
 * WifiEnterpriseConfig on API 18 and newer or through reflection on older releases. The payload
 * reuses some fields: getUsername carries the WEP key or passphrase, while getPassword and
 * getDescription carry UUIDs of certificate groups. Returned network ids use -1 for failure.
 */
package com.lanrilor.workspace.utility;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiEnterpriseConfig.Eap;
import android.net.wifi.WifiEnterpriseConfig.Phase2;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.profile.ProfileSettings;
import com.lanrilor.workspace.profile.group.CertificateProfileGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

/**
 * Deprecation warnings are silenced because the class relies on WifiManager and WifiConfiguration
 * calls that newer platform levels deprecate, such as saveConfiguration and priority.
 */
@SuppressWarnings("deprecation")
public class WifiConfigHelper {

	/**
	 * Returns the new network id, or -1 when WifiManager is unavailable, when the add fails, or
	 * (before Marshmallow) when the SSID is already saved; in that last case the existing entries
	 * are only re-prioritised. saveConfiguration runs only after a successful add.
	 */
	public static int setupNetwork(ProfileSettings preparedNetwork) {
		int currentNetworkId = NETWORK_SETUP_FAILED;
		WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			// On Marshmallow and newer the network is always added
			boolean networkExists = !UiUtils.isMarshmallowOrNewer() && updateExistingNetworks(preparedNetwork, wifiManager);
			// Because of the short-circuit above, on Marshmallow and newer updateExistingNetworks
			// is never called, so networkExists is false and existing priorities are left
			// unchanged.
			if (!networkExists) {
				currentNetworkId = addNetwork(preparedNetwork, wifiManager);
				if (currentNetworkId != NETWORK_SETUP_FAILED) {
					Log.v("LanriLor", String.format("Setup of network '%s' succeeded.",
							preparedNetwork.getName()));
					wifiManager.saveConfiguration();
				} else {
					Log.w("LanriLor", String.format("Failed to set up network '%s'", preparedNetwork.getName()));
				}
			} else {
				Log.v("LanriLor", String.format("Network configuration of '%s' already exists.",
						preparedNetwork.getName()));
			}
		}
		return currentNetworkId;

	}

	/**
	 * Reports whether any saved network has an SSID equal, ignoring case, to the profile name; the
	 * name is compared as is, so it must be in the stored form (the platform keeps text SSIDs in
	 * double quotes). For an enabled profile it also writes changes: the match moves one above the
	 * current maximum priority, every other network above 90 drops by one, and each is saved with
	 * updateNetwork. Example with the match listed first: match at 50 and another at 95 gives 96
	 * and 94.
	 */
	private static boolean updateExistingNetworks(ProfileSettings newNetwork, WifiManager wifiManager) {
		List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
		boolean matchingSsidFound = false;
		if (existingNetworks != null && !existingNetworks.isEmpty()) {
			for (WifiConfiguration wifiConfig : existingNetworks) {
				if (wifiConfig.SSID.equalsIgnoreCase(newNetwork.getName())) {
					matchingSsidFound = true;
					if (newNetwork.isEnabled()) {
						wifiConfig.priority = getMaxPriority(wifiManager) + 1;
					}
				} else if (newNetwork.isEnabled()) {
					// Only networks above 90 are lowered; those at 90 or below keep their
					// priority.
					if (wifiConfig.priority > 90) {
						wifiConfig.priority -= 1;
					}
				}
				// A disabled profile makes this method a pure lookup, with nothing written back.
				if (newNetwork.isEnabled()) {
					wifiManager.updateNetwork(wifiConfig);
				}
			}
		}
		return matchingSsidFound;
	}

	/**
	 * Returns the id of the first saved network whose SSID equals the trimmed name, ignoring case,
	 * or -1 if none does. addNetwork uses it after the enterprise manager handled EAP credentials,
	 * so the id comes from the saved list and not from adding a configuration here.
	 */
	private static int findNetworkId(WifiManager wifiManager, String ssid) {
		List<WifiConfiguration> existingNetworks = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration wifiConfig : existingNetworks) {
			if (wifiConfig.SSID.equalsIgnoreCase(ssid.trim())) {
				return wifiConfig.networkId;
			}
		}
		return NETWORK_SETUP_FAILED;
	}

	/**
	 * Goes through updateExistingNetworks, so for an enabled profile this check also changes
	 * priorities of saved networks.
	 */
	public static boolean isNetworkConfigured(Context context, ProfileSettings preparedNetwork) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}
		return updateExistingNetworks(preparedNetwork, wifiManager);
	}

	/**
	 * Matches the SSID exactly and case-sensitively, unlike updateExistingNetworks and
	 * findNetworkId, which ignore case. A null or empty SSID returns null without querying
	 * WifiManager.
	 */
	public static WifiConfiguration getConfigurationBySsid(WifiManager wifiManager, String ssid) {

		if (ssid == null || ssid.length() == 0) {
			return null;
		}

		List<WifiConfiguration> knownNetworks = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration knownNetwork : knownNetworks) {
			if (knownNetwork.SSID != null && ssid.equals(knownNetwork.SSID)) {
				return knownNetwork;
			}
		}

		return null;
	}

	/**
	 * Starts from 0, so negative priorities are ignored and an empty list yields 0; a new network
	 * then gets priority 1.
	 */
	private static int getMaxPriority(WifiManager manager) {
		List<WifiConfiguration> configs = manager.getConfiguredNetworks();
		int max = 0;
		for (WifiConfiguration config : configs) {
			if (config.priority > max) {
				max = config.priority;
			}
		}
		return max;
	}

	/**
	 * Builds a fresh configuration placed one above the highest saved priority. The security type
	 * "WEP" and "EAP" are matched case-sensitively, "None" and "Open" ignoring case, and any other
	 * value is treated as a pre-shared key. Returns the id from WifiManager.addNetwork, the
	 * looked-up id on the enterprise manager path, or -1 for an invalid WEP key.
	 */
	public static int addNetwork(ProfileSettings payload, WifiManager wManager) {
		WifiConfiguration wConfig = new WifiConfiguration();
		wConfig.SSID = payload.getName();
		wConfig.hiddenSSID = payload.isHidden();
		wConfig.priority = getMaxPriority(wManager) + 1;
		if (payload.getSecurityType().contentEquals("WEP")) {
			// For WEP the key travels in the payload's username field, wrapped in one character on
			// each side that getWepKeyType strips.
			String wepKey = payload.getUsername();
			WEPKeyType keyType = getWepKeyType(wepKey);
			if (keyType.equals(WEPKeyType.WEPKEY_INVALID)) {
				Logger.error(String.format("Invalid WEP Key encountered for SSID: %s - wont apply this wifi profile",
						wConfig.SSID));
				return NETWORK_SETUP_FAILED;
			}
			// The formatted key goes in slot 0, which is also made the transmit key; KeyMgmt.NONE
			// is set because WEP uses no WPA key management.
			String key = formatWepKey(wepKey, keyType);
			wConfig.wepKeys[0] = key;
			wConfig.wepTxKeyIndex = 0;
			wConfig.allowedKeyManagement.set(KeyMgmt.NONE);
		} else if (payload.getSecurityType().equalsIgnoreCase("None")
				|| payload.getSecurityType().equalsIgnoreCase("Open")) {
			wConfig.allowedKeyManagement.set(KeyMgmt.NONE);
		} else if (payload.getSecurityType().contentEquals("EAP")) {
			// When installEapCredentials returns true, no configuration is added here; the id is
			// looked up by profile name and is -1 if no such network is saved.
			boolean eapInstalled = installEapCredentials(payload);
			if (eapInstalled) {
				return findNetworkId(wManager, payload.getName());
			}
			// Otherwise the EAP settings are written straight into this configuration before it is
			// added.
			configureEnterprise(wConfig, payload);
		} else {
			// Pre-shared key security
			wConfig.preSharedKey = toPreSharedKey(payload.getUsername());
		}
		// WifiManager.addNetwork reports failure as -1, the same value as NETWORK_SETUP_FAILED, so
		// callers test one constant.
		int id = wManager.addNetwork(wConfig);
		return id;
	}

	/**
	 * Formats a pre-shared key for {@link WifiConfiguration#preSharedKey}.
	 * 
	 * @param ssidPsk from profile payload (could be quoted or unquoted.)
	 * @return the unquoted key if, with quotes removed, it is a hex string of
	 *         64 characters; otherwise the key in quotes.
	 */
	public static String toPreSharedKey(String ssidPsk) {
		String secureKey;
		// Quotes are removed only for the hex test; the returned value keeps them unless the key
		// turns out to be hex.
		if (ssidPsk.contains("\"")) {
			secureKey = ssidPsk.replace("\"", "");
		} else {
			secureKey = ssidPsk;
		}

		// A 64-character hex string is passed bare; anything else is a passphrase and is wrapped
		// in quotes. Examples: abc becomes "abc"; "abc" stays "abc"; a quoted 64-hex key loses its
		// quotes. An unquoted key containing a quote elsewhere, such as ab"c, is returned
		// unchanged.
		if (!secureKey.matches("[0-9A-Fa-f]{64}")) {
			if (!ssidPsk.contains("\"")) {
				ssidPsk = "\"" + ssidPsk + "\"";
			}
		} else {
			ssidPsk = secureKey;
		}

		return ssidPsk;
	}

	/**
	 * Strips the first and last character (the quotes) and classifies the rest: 5, 13 or 29
	 * seven-bit ASCII characters is ASCII, 10, 26 or 58 hex digits is hex, anything else or null
	 * is invalid. Example: "12345" in quotes is ASCII; "0123456789" in quotes is hex. The two
	 * length sets don't overlap, so the order of checks doesn't change the result.
	 */
	private static WEPKeyType getWepKeyType(String wepKey) {
		WEPKeyType keyType = null;

		if (wepKey == null) {
			Logger.error("Null WEP Key");
			return WEPKeyType.WEPKEY_INVALID;
		}
		/* Adding validation for WEP key size */
		String strippedWepKey = wepKey.substring(1, wepKey.length() - 1);
		if (strippedWepKey.matches("^[\\x00-\\x7F]{5}$|^[\\x00-\\x7F]{13}$|^[\\x00-\\x7F]{29}$")) {
			keyType = WEPKeyType.WEPKEY_ASCII;
		} else if (strippedWepKey.matches("^[A-Fa-f0-9]{10}$|^[A-Fa-f0-9]{26}$|^[A-Fa-f0-9]{58}$")) {
			keyType = WEPKeyType.WEPKEY_HEX;
		} else {
			Logger.error("Invalid WEP Key");
			keyType = WEPKeyType.WEPKEY_INVALID;
		}

		return keyType;
	}

	/**
	 * ASCII keys keep their surrounding quotes and hex keys lose them, matching how
	 * WifiConfiguration.wepKeys tells text from hex. Example: quoted 0123456789 becomes
	 * 0123456789.
	 */
	private static String formatWepKey(String wepKey, WEPKeyType keyType) {
		String strippedWepKey = wepKey.substring(1, wepKey.length() - 1);
		return keyType.equals(WEPKeyType.WEPKEY_ASCII) ? wepKey : strippedWepKey;
	}

	/**
	 * Returns false for a non-EAP payload, an unsupported enterprise manager or any exception,
	 * which sends addNetwork on to configureEnterprise. Otherwise it returns true once
	 * installEapCertificates completes; that call's own result is only logged. Certificate groups
	 * come from UUIDs: getPassword names the client group and getDescription the CA group.
	 */
	private static boolean installEapCredentials(ProfileSettings payload) {
		CertificateProfileGroup caCertificate = null;
		CertificateProfileGroup clientCertificate = null;
		try {
			if (payload == null || !payload.getSecurityType().equalsIgnoreCase("EAP")) {
				return false;
			}
			final BaseEnterpriseManager manager = EnterpriseManagerFactory.create();
			if (!manager.isSupported()) {
				return false;
			}
			String id = null;
			if (payload.getPassword() != null) {
				// Contains the Client Identity Certificate
				clientCertificate = CertificateProfileGroup.getCertificateByUuid(WorkspaceApp.getAppContext(), payload.getPassword());
				final CertificateDefinition clientDefinition = new CertificateDefinitionAnchorApp(clientCertificate);
				// A non-empty certificate password is what marks the loaded group as a client
				// identity.
				final boolean hasClientCertificate = clientDefinition.getPassword() != null && !clientDefinition.getPassword()
						.equals("");
				if (hasClientCertificate) {
					id = payload.getDescription();
					// With a client identity, a non-blank description names a separate CA group;
					// otherwise the client group also serves as CA.
					if (id != null && id.trim().length() > 0) {
						// Contains the Root/Intermediate certificates
						caCertificate = CertificateProfileGroup.getCertificateByUuid(WorkspaceApp.getAppContext(), id);
					} else {
						caCertificate = clientCertificate;
					}
				} else {
					// Without a client certificate the loaded group is used as CA only
					caCertificate = clientCertificate;
					clientCertificate = new CertificateProfileGroup();
				}
			} else {
				// With no UUID in the password field, both definitions are built from empty
				// groups.
				clientCertificate = new CertificateProfileGroup();
				caCertificate = new CertificateProfileGroup();
			}
			CertificateDefinitionAnchorApp caDefinition = new CertificateDefinitionAnchorApp(caCertificate);
			boolean result = manager.installEapCertificates(new CertificateDefinitionAnchorApp(clientCertificate),
					caDefinition, payload);
			Logger.debug("WIFI EAP install return " + result);
			return true;
		} catch (Exception e) {
			Logger.debug("WIFI EAP install exception " + e.toString());
		}
		return false;
	}

	/**
	 * Copies each enterprise setting only when the payload value is non-blank, leaving blank ones
	 * at their defaults. Before Lollipop certificates are attached by alias through reflection;
	 * from Lollipop on the certificate and key objects are loaded from the profile database.
	 */
	private static WifiEnterpriseConfig buildEnterpriseConfig(ProfileSettings payload) {
		WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
		final String eapMethod = payload.getEapMethod();
		if (eapMethod != null && eapMethod.trim().length() > 0) {
			enterpriseConfig.setEapMethod(toEapMethodId(eapMethod));
		}
		final String eapPhase2 = payload.getPhase2Method();
		if (eapPhase2 != null && eapPhase2.trim().length() > 0) {
			enterpriseConfig.setPhase2Method(toPhase2MethodId(eapPhase2));
		}
		final String anonymousIdentity = payload.getAnonymousIdentity();
		if (anonymousIdentity != null && anonymousIdentity.trim().length() > 0) {
			enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
		}
		final String identity = payload.getIdentity();
		if (identity != null && identity.trim().length() > 0) {
			enterpriseConfig.setIdentity(identity);
		}
		final String password = payload.getEapPassword();
		if (password != null && password.trim().length() > 0) {
			enterpriseConfig.setPassword(password);
		}
		if (isBeforeLollipop()) {
			setCertificateAliases(enterpriseConfig, payload);
		} else {
			setCertificates(enterpriseConfig, payload);
		}
		return enterpriseConfig;
	}

	@SuppressLint("InlinedApi")
	private static int toPhase2MethodId(final String phase2Method) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (phase2Method.equalsIgnoreCase("gtc")) {
				return Phase2.GTC;
			} else if (phase2Method.equalsIgnoreCase("mschap")) {
				return Phase2.MSCHAP;
			} else if (phase2Method.equalsIgnoreCase("mschapv2")) {
				return Phase2.MSCHAPV2;
			} else if (phase2Method.equalsIgnoreCase("pap")) {
				return Phase2.PAP;
			}
		}
		return Phase2.NONE;
	}

	@SuppressLint("InlinedApi")
	private static int toEapMethodId(String eapMethod) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (eapMethod.equalsIgnoreCase("peap")) {
				return Eap.PEAP;
			} else if (eapMethod.equalsIgnoreCase("pwd")) {
				return Eap.PWD;
			} else if (eapMethod.equalsIgnoreCase("tls")) {
				return Eap.TLS;
			} else if (eapMethod.equalsIgnoreCase("ttls")) {
				return Eap.TTLS;
			}
		}
		return -1;
	}

	@SuppressWarnings("rawtypes")
	public static void configureEnterprise(WifiConfiguration wConfig, ProfileSettings payload) {
		wConfig.allowedKeyManagement.clear();
		wConfig.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
		wConfig.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
		wConfig.allowedGroupCiphers.clear();
		wConfig.allowedGroupCiphers.set(GroupCipher.CCMP);
		wConfig.allowedGroupCiphers.set(GroupCipher.TKIP);
		wConfig.allowedGroupCiphers.set(GroupCipher.WEP40);
		wConfig.allowedGroupCiphers.set(GroupCipher.WEP104);
		wConfig.allowedPairwiseCiphers.clear();
		wConfig.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
		wConfig.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
		wConfig.allowedProtocols.clear();
		wConfig.allowedProtocols.set(Protocol.RSN);
		wConfig.allowedProtocols.set(Protocol.WPA);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// API 18 and above
				wConfig.enterpriseConfig = buildEnterpriseConfig(payload);
			} else {
				// Older releases keep the enterprise settings in the hidden EnterpriseField class
				Class innerClass = null;

				// Older releases expose the enterprise settings as public nested-class instances,
				// found here by their binary name among WifiConfiguration's public classes.
				Class[] innerClazzs = WifiConfiguration.class.getClasses();
				for (Class inner : innerClazzs) {
					if (inner.getName().equals("android.net.wifi.WifiConfiguration$EnterpriseField")) {
						innerClass = inner;
						break;
					}

				}

				// If the nested class is not found, only the key management and cipher settings
				// above are applied.
				if (innerClass != null) {
					Method set_methods = null;
					// Find the hidden setValue method
					Method[] methods = innerClass.getMethods();
					for (Method method : methods) {
						String method_name = method.getName();
						if (method_name.trim().equals("setValue")) {
							set_methods = method;
							break;
						}
					}
					// Without setValue none of the fields can be written, so the method stops with
					// only the cipher settings applied.
					if (set_methods == null) {
						return;
					}

					// Each public field found by name holds a nested-class instance; its value is
					// read from wConfig and setValue is invoked on it with a string.
					Field[] fields = WifiConfiguration.class.getFields();
					Field anonymousIdentity = null, caCert = null, clientKey = null, eap = null, identity = null, password = null, phase2 = null, privateKey = null, engine = null, engineId = null;
					for (Field field : fields) {
						String field_name = field.getName();
						if (field_name.equals("anonymous_identity")) {
							anonymousIdentity = field;
						} else if (field_name.equals("ca_cert")) {
							caCert = field;
						} else if (field_name.equals("client_cert")) {
							clientKey = field;
						} else if (field_name.equals("eap")) {
							eap = field;
						} else if (field_name.equals("identity")) {
							identity = field;
						} else if (field_name.equals("password")) {
							password = field;
						} else if (field_name.equals("phase2")) {
							phase2 = field;
						} else if (field_name.equals("private_key")) {
							privateKey = field;
						} else if (field_name.equals("key_id")) {
							// Both key_id and private_key are stored in privateKey, so whichever
							// getFields returns later is the one used.
							privateKey = field;
						} else if (field_name.equals("engine_id")) {
							engineId = field;
						} else if (field_name.equals("engine")) {
							engine = field;
						}
					}
					// Each following field is set only when the payload value is non-blank and the
					// field exists; a failure is logged and the remaining fields are still tried.
					final String eapMethod = payload.getEapMethod();
					if (eapMethod != null && eapMethod.trim().length() > 0) {
						if (eap != null) {
							try {
								final Object eapValue = eap.get(wConfig);
								set_methods.invoke(eapValue, eapMethod);
							} catch (Exception e) {
								Logger.debug("Error while setting eap method " + e.toString());
							}
						}
					}

					final String phase2Method = payload.getPhase2Method();
					if (phase2Method != null && phase2Method.trim().length() > 0) {
						if (phase2 != null) {
							try {
								final Object phaseValue = phase2.get(wConfig);
								set_methods.invoke(phaseValue, phase2Method);
							} catch (Exception e) {
								Logger.debug("Error while setting eap phas2 auth " + e.toString());
							}
						}
					}

					final String anonymousIdentityValue = payload.getAnonymousIdentity();
					if (anonymousIdentityValue != null && anonymousIdentityValue.trim().length() > 0) {
						if (anonymousIdentity != null) {
							try {
								final Object anonymousIdValue = anonymousIdentity.get(wConfig);
								set_methods.invoke(anonymousIdValue, anonymousIdentityValue);
							} catch (Exception e) {
								Logger.debug("Error while setting eap anonymous identity " + e.toString());
							}
						}
					}

					String caCertificateAlias = payload.getCaCertificateAlias();
					if (caCertificateAlias != null && caCertificateAlias.trim().length() > 0) {
						if (caCert != null) {
							Logger.debug("Wifi : EAP CA certificate " + caCertificateAlias);
							try {
								final Object caCertValue = caCert.get(wConfig);
								set_methods.invoke(caCertValue, caCertificateAlias);
							} catch (Exception e) {
								Logger.debug("Error while setting ca cert " + e.toString());
							}
						}
					}

					String keyAlias = payload.getPrivateKeyAlias();
					if (keyAlias != null && keyAlias.trim().length() > 0) {
						if (privateKey != null) {
							Logger.debug("Wifi : EAP private key " + keyAlias);
							try {
								final Object privateKeyValue = privateKey.get(wConfig);
								set_methods.invoke(privateKeyValue, keyAlias);
								// engine_id is set to keystore only together with a private key
								// alias.
								if (engineId != null) {
									Logger.debug("Wifi : EAP private key Engine keystore");
									final Object enginIdValue = engineId.get(wConfig);
									set_methods.invoke(enginIdValue, "keystore");
								}
							} catch (Exception e) {
								Logger.debug("Error while setting eap private key " + e.toString());
							}
						}
					}

					String identityValue = payload.getIdentity();
					if (identityValue != null && identityValue.trim().length() > 0) {
						if (identity != null) {
							try {
								final Object identityObj = identity.get(wConfig);
								set_methods.invoke(identityObj, identityValue);
							} catch (Exception e) {
								Logger.debug("Error while setting eap identify " + e.toString());
							}
						}
					}

					String eapPassword = payload.getEapPassword();
					if (eapPassword != null && eapPassword.trim().length() > 0) {
						if (password != null) {
							try {
								final Object passwordObj = password.get(wConfig);
								set_methods.invoke(passwordObj, eapPassword);
							} catch (Exception e) {
								Logger.debug("Error while setting eap password " + e.toString());
							}
						}
					}

					String clientCertificateAlias = payload.getClientCertificateAlias();
					if (clientCertificateAlias != null && clientCertificateAlias.trim().length() > 0) {
						if (clientKey != null) {
							Logger.debug("Wifi : EAP Client certificate " + clientCertificateAlias);
							try {
								final Object ClientKeyObj = clientKey.get(wConfig);
								set_methods.invoke(ClientKeyObj, clientCertificateAlias);
							} catch (Exception e) {
								Logger.debug("Error while setting eap client cert " + e.toString());
							}
						}
					}
					// The engine field is set to "1" whatever the payload holds; any failure here
					// is logged and does not stop the method.
					try {
						final Object engineObj = engine.get(wConfig);
						set_methods.invoke(engineObj, "1");
					} catch (Exception e1) {
						Logger.debug("Error while setting up Engine " + e1.toString());
					}
				}
			}
		} catch (Exception e) {
			Logger.error("Wifi : There was an error in adding the enterprise parameters through reflection.", e);
		}
	}

	/**
	 * Saves the configuration only when the removal succeeded, so a failed removal leaves stored
	 * state untouched.
	 */
	public static boolean removeNetwork(int networkId) {
		WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}
		boolean removeStatus = wifiManager.removeNetwork(networkId);
		if (removeStatus) {
			wifiManager.saveConfiguration();
		}
		return removeStatus;
	}

	/**
	 * Matches the SSID case-sensitively; when several networks match, the last one wins, and with
	 * no match -1 is passed to removeNetwork and its result returned.
	 */
	public static boolean removeNetworkBySsid(ProfileSettings profile) {
		int networkId = -1;
		Vector<WifiConfiguration> settings = getConfiguredNetworks();
		for (WifiConfiguration wc : settings) {
			if (profile.getName().contentEquals(wc.SSID)) {
				networkId = wc.networkId;
			}
		}
		return removeNetwork(networkId);
	}
	
	/**
	 * Returns a copy in a new Vector, empty when WifiManager or its list is unavailable, so
	 * callers never get null.
	 */
	public static Vector<WifiConfiguration> getConfiguredNetworks() {
		Vector<WifiConfiguration> currentNetworks = new Vector<WifiConfiguration>();
		WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
			if (configurations != null) {
				currentNetworks.addAll(configurations);
			}
		}
		return currentNetworks;
	}

	/**
	 * Only an id above 0 counts as success here, so 0 is treated like -1. The profile is marked
	 * selected after any such success, but the network is enabled only when the profile is
	 * enabled.
	 */
	public static int setupAndEnable(ProfileSettings settings) {
		int networkId = setupNetwork(settings);
		if (networkId > 0) {
			settings.setSelected(true);
			if (settings.isEnabled()) {
				enableNetwork(networkId);
			}
		}
		return networkId;
	}

	/**
	 * Ids of 0 or below are ignored. Callers on the UI thread would be blocked for the waits
	 * below, up to 13 seconds in total.
	 */
	public static void enableNetwork(int networkId) {
		WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || networkId <= 0) {
			return;
		}
		if (!wifiManager.isWifiEnabled()) {
			boolean didEnable = wifiManager.setWifiEnabled(true);
			if (didEnable) {

				Log.v("LanriLor", "WiFi radio enabled.");
				try {
					// The wait gives the radio time to come up before enableNetwork; an interrupt
					// just ends it early.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// Do nothing
				}
			} else {
				Log.v("LanriLor", "Could not turn WiFi radio on.");
			}
		}
		// The second argument asks the platform to disable the other saved networks so this one is
		// chosen.
		boolean didEnableNetwork = wifiManager.enableNetwork(networkId, true);
		if (didEnableNetwork) {
			Log.v("LanriLor", "Network set to active.");
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				// Do nothing
			}
			wifiManager.saveConfiguration();
		} else {
			Log.v("LanriLor", "Could not set network to active.");
		}
	}

	/**
	 * True below API 21, where buildEnterpriseConfig attaches certificates by alias instead of as
	 * objects.
	 */
	public static boolean isBeforeLollipop() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	@SuppressWarnings("rawtypes")
	private static void setCertificateAliases(WifiEnterpriseConfig wifiEnterpriseConfig, final ProfileSettings profile) {
		Class wifiEnterpriseConfigClass = null;
		try {
			wifiEnterpriseConfigClass = Class.forName("android.net.wifi.WifiEnterpriseConfig");
			for (Method m : wifiEnterpriseConfigClass.getMethods()) {
				if (m.getName().equals("setCaCertificateAlias")) {
					m.invoke(wifiEnterpriseConfig, profile.getCaCertificateAlias());
				}
				if (m.getName().equals("setClientCertificateAlias")) {
					m.invoke(wifiEnterpriseConfig, profile.getClientCertificateAlias());
				}
			}
		} catch (ClassNotFoundException e) {
			Logger.error("LanriLor", "Unable to find class to set cert name");
		} catch (InvocationTargetException e) {
			Logger.error("LanriLor", "Failed to invoke method to set cert alias");
		} catch (IllegalAccessException e) {
			Logger.error("LanriLor", "Not allowed to set certificate alias");
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void setCertificates(WifiEnterpriseConfig wifiEnterpriseConfig, final ProfileSettings profile) {
		ProfileSettings settings = profile;
		ProfileDatabaseManager db = ProfileDatabaseManager.getInstance();

		String cert = settings.getCaCertificateAlias();
		if (cert != null && cert.trim().length() > 0) {
			String uuid = settings.getDescription();
			if (uuid != null && uuid.length() > 0) {
				ProfileGroup certGroup = db.getGroup(uuid);
				if (certGroup instanceof CertificateProfileGroup) {
					X509Certificate nativeCert = CertificateProfileGroup.getX509Certificate((CertificateProfileGroup) certGroup);
					if (nativeCert != null) {
						wifiEnterpriseConfig.setCaCertificate(nativeCert);
					}
				}
			}
		}

		cert = settings.getClientCertificateAlias();
		if (cert != null && cert.trim().length() > 0) {
			String uuid = settings.getPassword();
			if ((uuid != null) && (uuid.length() > 0)) {
				ProfileGroup certGroup = db.getGroup(uuid);
				if (certGroup instanceof CertificateProfileGroup) {
					CertificateProfileGroup certGroupClient = (CertificateProfileGroup) certGroup;
					PrivateKey privateKey = CertificateProfileGroup.getPrivateKey2(certGroupClient);
					X509Certificate x509 = CertificateProfileGroup.getX509Certificate(certGroupClient);
					if (privateKey != null && x509 != null) {
						wifiEnterpriseConfig.setClientKeyEntry(privateKey, x509);
					} else {
						Logger.warn("LanriLor", "could not set client certificate privateKey=" + privateKey
								+ ", x509=" + x509);
					}
				}
			}
		}
	}

	/**
	 * Drops a stored configuration with the profile's SSID, so that the profile is added afresh.
	 */
	public static void prepareProfile(ProfileSettings profile) {
		WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || profile == null || profile.getName() == null) {
			return;
		}
		// Uses the exact, case-sensitive SSID match; removal goes through removeNetwork, which
		// saves the configuration on success.
		WifiConfiguration existing = getConfigurationBySsid(wifiManager, profile.getName());
		if (existing != null) {
			removeNetwork(existing.networkId);
		}
	}

	/**
	 * Result of getWepKeyType; formatWepKey keeps quotes for ASCII and strips them for hex, while
	 * INVALID makes addNetwork stop.
	 */
	private enum WEPKeyType {
		WEPKEY_ASCII, WEPKEY_HEX, WEPKEY_INVALID
	}

	/**
	 * Matches the -1 that WifiManager.addNetwork returns on failure, so both kinds of failure look
	 * the same to callers.
	 */
	private static final int NETWORK_SETUP_FAILED = -1;
}
