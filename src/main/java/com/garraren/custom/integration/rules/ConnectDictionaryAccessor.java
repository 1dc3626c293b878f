/*
 * Reads and writes session-dictionary values relative to a fixed property-group prefix, with a
 * fallback to the per-user cache from CacheHelper. The constructor normalises the prefix once.
 * Every public method except deleteGroup and getCache turns its relative path into a full key
 * through mergePath. It then works on the session dictionary or, when a value is missing or a
 * write fails and the caller allows it, on the cache under the upper-cased key. The group listings
 * return names only, and an empty set when the group does not exist.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.DataDictionary;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectDictionaryAccessor implements DictionaryAccessor {

    private static final Logger LOGGER = LoggerFactory
	    .getLogger(ConnectDictionaryAccessor.class);

    private final SessionDictionary dictionary;
    private final String dictionaryPrefix;
    private final FormSession formSession;
    private static volatile Map<Object, Object> globalCache = new Hashtable<Object, Object>();

    public ConnectDictionaryAccessor(FormSession formSession,
	    String dictionaryPrefix) {
	this.dictionary = formSession.getSessionDictionary();
	this.formSession = formSession;
	// The prefix is normalised once here; mergePath relies on it carrying no trailing index.
	this.dictionaryPrefix = processPath(formSession, dictionaryPrefix);
    }

    /**
     * Clean the dictionary prefix
     */
    private static String processPath(FormSession formSession, String path) {
	// remove last element
	if (path.lastIndexOf(']') == path.length() - 1) {
	    // A path ending in ']' is cut at its last '[', so "Customer[2]" becomes "Customer" and
	    // mergePath can add its own index.
	    path = path.substring(0, path.lastIndexOf("["));
	}
	path = formSession.getSessionDictionary().processName(path);
	return path;
    }

    /**
     * Merge the path with the dictionary prefix
     */
    private String mergePath(String path) {
	// With prefix Customer: null or blank gives Customer, "[2].Name" gives Customer[2].Name,
	// ".Name" gives Customer[1].Name, and "Name" gives Customer[1].Name, so the first instance is
	// used unless the path carries its own index.
	if (path == null || path.trim().length() == 0)
	    return dictionaryPrefix;
	if (path.startsWith("["))
	    return dictionaryPrefix + path;
	else if (path.startsWith("."))
	    return dictionaryPrefix + "[1]" + path;
	else
	    return dictionaryPrefix + "[1]." + path;
    }

    public Object getValue(String path, boolean useCacheIfNotFound)
	    throws NameNotFoundException {
	String key = mergePath(path);
	Object value = dictionary.getPropertyValue(key);
	// The cache is read with the original relative path, which getValueInCache merges the same
	// way; without the flag a missing value is returned as null.
	if (value == null && useCacheIfNotFound) {
	    return getValueInCache(path);
	}
	return value;
    }

    public String getType(String path) throws NameNotFoundException {
	String key = mergePath(path);
	DataDictionary dataDict = dictionary.getDataDictionary();
	// A missing property yields null here and becomes NameNotFoundException, so callers never
	// receive a null type.
	Property prop = dataDict.getProperty(key, false);
	if (prop != null)
	    return prop.getDataTypeName();
	throw new NameNotFoundException("Unable to find property: " + key);
    }

    public void setValue(String path, Object value, boolean useCacheIfNotFound)
	    throws NameNotFoundException {
	String key = mergePath(path);
	try {
	    dictionary.setPropertyValue(key, value);
	} catch (Exception e) {
	    // Any failure of setPropertyValue, not only an unknown name, is either rethrown as
	    // NameNotFoundException with its message or redirected into the cache.
	    if (!useCacheIfNotFound)
		throw new NameNotFoundException(e.getMessage());
	    setValueInCache(path, value);
	}
    }

    /**
     * Synchronised on this accessor only; the returned HashMap is shared by every accessor over
     * the same main session.
     */
    public synchronized Map<String, Object> getCache() {
	return CacheHelper.getCache(formSession);
    }

    public void setValueInCache(String path, Object value) {
	Map<String, Object> cache = getCache();
	String key = mergePath(path).toUpperCase();
	// A null value removes the entry, so the cache never holds nulls and a later lookup returns
	// null either way.
	if (value != null) {
	    cache.put(key, value);

	} else {
	    cache.remove(key);
	}
    }

    public Object getValueInCache(String path) {
	Map<String, Object> cache = getCache();
	if (cache != null) {
	    String key = mergePath(path).toUpperCase();
	    return cache.get(key);
	}
	return null;
    }

    public Set<String> getPropertyNames(String path) {
	Set<String> result = new HashSet<String>();
	String key = mergePath(path);
	PropertyGroup group;

	try {
	    // An unknown group is caught below and yields an empty set rather than an exception.
	    group = dictionary.getDataDictionary().getPropertyGroup(key);
	    @SuppressWarnings("rawtypes")
	    ArrayList children = group.getChildrenList();
	    for (Object child : children) {
		if (child instanceof Property) {
		    Property property = (Property) child;
		    result.add(property.getName());
		}
	    }
	    return result;
	} catch (NameNotFoundException e) {
	    return result;
	}

    }

    public Set<String> getChildGroupNames(String path) {
	Set<String> result = new HashSet<String>();
	String key = mergePath(path);
	PropertyGroup group;
	try {
	    // Same lookup as getPropertyNames, but it keeps only nested groups.
	    group = dictionary.getDataDictionary().getPropertyGroup(key);
	    @SuppressWarnings("rawtypes")
	    ArrayList children = group.getChildrenList();
	    for (Object child : children) {
		if (child instanceof PropertyGroup) {
		    PropertyGroup propertyGroup = (PropertyGroup) child;
		    result.add(propertyGroup.getName());
		}
	    }
	    return result;
	} catch (NameNotFoundException e) {
	    return result;
	}

    }

    /**
     * groupName is passed as given, without mergePath, so it must be a full dictionary key; any
     * failure is rethrown as NameNotFoundException.
     */
    public void deleteGroup(String groupName) throws NameNotFoundException {
	try {
	    dictionary.deletePropertyGroup(groupName);
	} catch (Exception e) {
	    throw new NameNotFoundException(e.getMessage());
	}

    }

}
