/*
 * Path-based access to a form's data dictionary: values and types are read or written by relative
 * path, with an optional cache fallback. Property and child-group names can be listed, groups
 * deleted, and the backing cache map exposed.
 */
package com.garraren.custom.integration.rules;

import java.util.Map;
import java.util.Set;

import javax.naming.NameNotFoundException;

public interface DictionaryAccessor {

    public Object getValue(String path, boolean useCacheIfNotFound)
	    throws NameNotFoundException;

    public void setValue(String path, Object value, boolean useCacheIfNotFound)
	    throws NameNotFoundException;

    public String getType(String path) throws NameNotFoundException;

    public Set<String> getPropertyNames(String path);

    public Set<String> getChildGroupNames(String path);
    
    public void deleteGroup(String groupName) throws NameNotFoundException;

    public Map<String, Object> getCache();
}
