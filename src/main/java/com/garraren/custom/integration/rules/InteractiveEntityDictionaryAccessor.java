/*
 * Wraps ConnectDictionaryAccessor so callers address fields of the active entity with short paths,
 * which are rewritten onto the first Entity group before the superclass resolves them. Paths
 * containing the marker "_permvalues" are handled separately: writes go to the first PermValues
 * group with the marker removed, and deletes are skipped. remap strips the marker and isPermValue
 * detects it, and the overrides combine these with the group prefixes.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormSession;

import java.util.Set;

import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractiveEntityDictionaryAccessor extends ConnectDictionaryAccessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(InteractiveEntityDictionaryAccessor.class);

	public static String STRUCTURE_GROUP_SUFFIX = "Interactive";

	public static String CURRENT_ENTITY_GROUP = "Entity";

	//group where the perm values are stored
	public static String PERMVALUES_GROUP = "PermValues";

	public InteractiveEntityDictionaryAccessor(FormSession formSession, String dictionaryPrefix)
	{
		super(formSession, dictionaryPrefix);
	}

	protected String remap(String path)
	{
		//perm values are stored in a separate group (PermValues)
		//hence any mention of them in the qualifier path needs to be removed
		return path.replace("_permvalues", "");
	}

	protected boolean isPermValue(String path)
	{
		return path.contains("_permvalues");
	}


		//paths are always resolved against Entity[1], the active entity
		@Override
		public Object getValue(String path, boolean useCacheIfNotFound) throws NameNotFoundException { 
			// remap runs after prefixing, so a path containing "_permvalues" is read from the
			// Entity group with the marker stripped, not from PermValues.
			return super.getValue(remap(CURRENT_ENTITY_GROUP + "[1]" + path), useCacheIfNotFound);
		}		

		@Override
		public String getType(String path) throws NameNotFoundException { 
			return super.getType(remap(path));
		}

		@Override
		public void setValue(String path, Object value, boolean useCache) throws NameNotFoundException {
			// Perm value writes ignore null values and the useCache flag, and a missing target is
			// swallowed, so such a write can silently do nothing.
			if (isPermValue(path))
			{
				if(value != null)
				{
					String newPath = PERMVALUES_GROUP + "[1]" + remap(path);
					try {
						super.setValue(newPath, value, false);
					}
					catch (NameNotFoundException nnfe) {
						//ignored - the perm value may not exist in the dictionary
					}
				}
			}
			else
			{
				String newPath = CURRENT_ENTITY_GROUP + "[1]" + path;
				super.setValue(newPath, value, useCache);
				//but we still need to make sure our cache knows about it
				if (useCache)
				{
					// The superclass write is followed by an explicit cache update under the same
					// prefixed path.
					setValueInCache(newPath, value);
				}
			}
		}

		@Override
		public Set<String> getPropertyNames(String path)
		{
			return super.getPropertyNames(remap(CURRENT_ENTITY_GROUP + "[1]" + path));
		}

		@Override
		public Set<String> getChildGroupNames(String path)
		{
			return super.getChildGroupNames(remap(CURRENT_ENTITY_GROUP + "[1]" + path));
		}

		@Override
		public void deleteGroup(String groupName) throws NameNotFoundException {
			// Perm value group names return without any deletion or error.
			if (!isPermValue(groupName))
				//perm value groups are never deleted
				super.deleteGroup(CURRENT_ENTITY_GROUP + "[1]" + groupName);
		}

	}
