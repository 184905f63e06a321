/*
 * Holds the settings of one configuration group in arrival order and turns them into a Bundle on
 * demand. addSetting appends a setting and drops any cached Bundle. getBundle rebuilds the Bundle
 * by writing the id and name entries, converting each setting by its type, then passing every
 * setting to the subclass hook applyParm. Both methods synchronize on the instance, so a Bundle is
 * never built while a setting is being added.
 */
package com.lanrilor.profile.parser;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.lanrilor.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;

import org.xml.sax.SAXException;

/**
 * Collects the settings of a configuration group and builds a Bundle from them.
 *
 * Parsed result:
 *		ConfigurationGroupID=<id>
 *		ConfigurationGroupName=<name>
 *		// everything else is profile settings
 */
public abstract class ProfileSettingsBundle {
	/** UUID for config group */
	private String id = "";
	/** name of config group */
	private String name = "";
	
	private LinkedList<Setting> settings = new LinkedList<ProfileSettingsBundle.Setting>();
	/**
	 * Cached result of getBundle; null means it must be rebuilt.
	 */
	private Bundle bundle;
	
	static class Setting {
		final String name;
		final String value;
		final String type;
		public Setting(String name, String value, String type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}
	}
	
	public ProfileSettingsBundle() {
		// do nothing
	}
	
	public ProfileSettingsBundle(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	
	/**
	 * Throws IllegalArgumentException, rather than falling back to the raw value, if UTF-8
	 * decoding is unsupported.
	 */
	static String urlDecode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("ProfileSettingsBundle: could not url decode", e);
		}
	}
	
	protected abstract void applyParm(Bundle b, String type, String name, String value);
	
	public String getId() {
		return id;
	}
	
	public synchronized void addSetting(String name, String value, String type) {
		settings.add(new Setting(name, value, type));
		bundle = null; // force it to be re-generated
	}
	
	public synchronized Bundle getBundle() throws SAXException {
		if (bundle == null) {
			// The identification entries go in first, so a setting named ConfigurationGroupID or
			// ConfigurationGroupName overwrites them, and a later setting replaces an earlier one
			// with the same name.
			bundle = new Bundle(settings.size());
			
			// insert identification parms
			bundle.putString("ConfigurationGroupID", getId());
			bundle.putString("ConfigurationGroupName", getName());
			
			Bundle b = bundle;
			// After the default conversion, applyParm is called for every setting, with an empty
			// or null type reported as string, so a subclass can replace or add entries in the
			// same Bundle.
			for (Setting st : settings) {
				String name = st.name;
				String value = st.value;
				String type = st.type;
				
				// Divide to parm types
				if ("string".equalsIgnoreCase(type)) {
                   // For example, a string setting with value "x%2Fy" is stored as "x/y"; a null
                   // or unknown type stores the value undecoded.
                   b.putString(name, urlDecode(value)); 
                } else if ("boolean".equalsIgnoreCase(type)) {
                   b.putBoolean(name, Boolean.valueOf(value.toLowerCase()));
                } else if ("integer".equalsIgnoreCase(type)) {
                   try {
                      b.putInt(name, Integer.parseInt(value));
                   } catch (NumberFormatException e) {
                      Logger.error("ProfileSettingsBundle", "could not convert profile setting "+ name + " with value \"" + value + "\" to integer");
                   }
                } else if ("string-array".equalsIgnoreCase(type)) {
                   Xml.parse(st.value, new StringArrayParser(st.name, b));
                } else if ("vpn-whitelist".equalsIgnoreCase(type)) {
                   b.putString(name, value);
                } else if ("bundle".equalsIgnoreCase(type)) {
                   // Nested parsers get this object as listener, so types they do not handle reach
                   // this class's applyParm.
                   Xml.parse(value, new BundleParser(name, b, this));
                } else if ("bundle_array".equalsIgnoreCase(type)) {
                   Xml.parse(value, new BundleArrayParser(name, b, this));
                } else {
                   b.putString(name, value);
                }
				
				// and apply "pre-defined" types to the output bundle
				applyParm(b, TextUtils.isEmpty(type) ? "string" : type, name, value);
			}
		}
		
		return bundle;
	}
	
	public String getName() {
		return name;
	}
}
