/*
 * Collects the characteristic groups of a provisioning document and serves their settings as
 * Bundles. The first call to any getter runs the parse once. Each characteristic becomes a
 * GroupSettings, stored both by its uuid and in a list under its type, and each parm is added to
 * the group with the matching uuid. Every setting is also passed to applyGroupParm through
 * GroupSettings when that group's Bundle is built.
 */
package com.lanrilor.profile.parser;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Parse profile group provisioning docs
 */
abstract public class ProfileGroupParser extends ProvisioningDocParser {
	private final WeakReference<Context> contextRef;
	private Map<String, List<ProfileSettingsBundle>> groups;
	private Map<String, ProfileSettingsBundle> groupsById;
	public ProfileGroupParser(Context context, String xml) {
		super(xml);
		this.contextRef = new WeakReference<Context>(context);
	}
	
	/**
	 * apply a profile setting. The type will either be a pre-determined type (see parser) 
	 * or the raw OS value type.
	 * 
	 * @param target
	 * @param type
	 * @param name
	 * @param value
	 */
	abstract protected void applyGroupParm(Bundle target, String type, String name, String value);
	
	/**
	 * Parses if needed and returns the keys of groups. These are the characteristic type values in
	 * first-seen order, not the uuids, and the set is a live view of the map.
	 */
	public Set<String> getGroupIds() throws SAXException {
		parse();
		return groups.keySet();
	}

	@Override
	protected void onAreaId(String value) {
		// NO OP
	}

	@Override
	protected void onCharacteristic(String id, String name, String profileUuid, String target) {
		// The name parameter receives the characteristic type from the base parser. A repeated
		// uuid replaces the earlier group in groupsById, while both groups stay in the type list.
		ProfileSettingsBundle group = new GroupSettings(id, name);
		groupsById.put(id, group);
		if (!groups.containsKey(name)) {
			List<ProfileSettingsBundle> list = new LinkedList<ProfileSettingsBundle>();
			list.add(group);
			groups.put(name, list);
		} else {
			groups.get(name).add(group);
		}
	}

	@Override
	protected void onProvisioningDoc(String id, String name, String allowRemoval, String removalPassword, String allowPersist) {
		// NO OP
	}

	@Override
	public synchronized void parse() throws SAXException {
		// The null check makes the parse run once per instance. If super.parse throws, the maps
		// stay set, so later calls do not parse again and see only what was collected before the
		// failure.
		if (groups == null) {
			groups = new LinkedHashMap<String, List<ProfileSettingsBundle>>();
			groupsById = new LinkedHashMap<String, ProfileSettingsBundle>();
			super.parse();
		}
	}

	/**
	 * Returns a Bundle that maps each group's uuid to its settings Bundle, or the shared
	 * Bundle.EMPTY when no group has this type.
	 */
	public Bundle getBundlesByType(String type) throws SAXException {
		parse();
		if (!groups.containsKey(type)) {
			return Bundle.EMPTY;
		}
		List<ProfileSettingsBundle> list = groups.get(type);
		Bundle result = new Bundle(list.size());
		for (ProfileSettingsBundle bundle : list) {
			result.putBundle(bundle.getId(), bundle.getBundle());
		}
		return result;
	}
	
	@Override
	protected void onParm(String id, String name, String value, String xsi) {
		ProfileSettingsBundle group = groupsById.get(id);
		// Parms whose uuid has no registered group are dropped.
		if (group != null) {	
			group.addSetting(name, value, xsi);
		}
	}
	
	public Bundle getBundleById(String id) throws SAXException {
		parse();
		ProfileSettingsBundle bundle = groupsById.get(id);
		if (bundle != null) {
			return bundle.getBundle();
		} else {
			return Bundle.EMPTY;
		}
	}
	
	class GroupSettings extends ProfileSettingsBundle {
		GroupSettings(String id, String name) {
			super(id, name);
		}

		@Override
		protected void applyParm(Bundle result, String type, String name, String value) {
			applyGroupParm(result, type, name, value);
		}
	}
}
