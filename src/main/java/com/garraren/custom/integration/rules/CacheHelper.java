/*
 * Keeps maps of values inside a forms session and uses them to fill blank dictionary properties.
 * getCache and getSessionMap lazily create a HashMap stored as a variable of the main session, so
 * every FormSession sharing that main session gets the same map. getApplicationCache does the same
 * through a system variable. cleanCache empties the per-user cache in place. fillFromCache walks a
 * property-group tree, copying cached values, keyed by upper-cased property key, into properties
 * whose current value is null.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheHelper {

    private static final String INTERACTIVE_CACHE_KEY = "_ApplicationCache_";
    private static final String APPLICATION_CACHE_KEY = "_InteractiveCache_";
    private static final String SESSION_MAP_KEY = "_SessionMap_";
    private static final Logger LOGGER = LoggerFactory.getLogger(CacheHelper.class);

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCache(FormSession formSession) {
	// Lookup goes through getMainSession, so the map is shared per main session; the unchecked
	// cast assumes nothing else stored another type under this key.
	Map<String, Object> cache = (Map<String, Object>) formSession.getMainSession().getVariable(INTERACTIVE_CACHE_KEY);
	if (cache == null) {
	    cache = new HashMap<String, Object>();
	    // identityHashCode in the log lets separate map instances be told apart.
	    LOGGER.debug("New interactive cache created {}", System.identityHashCode(cache));
	    // Stored before returning, so later calls get this same instance; without setVariable each
	    // call would hand back a new empty map.
	    formSession.getMainSession().setVariable(INTERACTIVE_CACHE_KEY, cache);
	}
	return cache;

    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSessionMap(FormSession formSession) {
	Map<String, Object> map = (Map<String, Object>) formSession.getMainSession().getVariable(SESSION_MAP_KEY);
	if (map == null) {
	    map = new HashMap<String, Object>();
	    LOGGER.debug("New user session map created {}", System.identityHashCode(map));
	    formSession.getMainSession().setVariable(SESSION_MAP_KEY, map);
	}
	return map;

    }

    /**
     * Clears rather than replaces the map, so references already obtained through getCache see it
     * empty too.
     */
    public static void cleanCache(FormSession formSession) {
	Map<String, Object> cache = getCache(formSession);
	cache.clear();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getApplicationCache(FormSession formSession) {
	// Kept in a system variable instead of the main session, so this map is separate from the
	// per-user cache.
	Map<String, Object> cache = (Map<String, Object>) formSession.getSystemVariable(APPLICATION_CACHE_KEY);
	if (cache == null) {
	    cache = new HashMap<String, Object>();
	    LOGGER.debug("New application cache created {}", System.identityHashCode(cache));
	    formSession.setSystemVariable(APPLICATION_CACHE_KEY, cache);
	}
	return cache;
    }

    /**
     * Only properties whose session value is null are filled; existing values are never
     * overwritten. Child groups recurse using their own group key. An unknown prefix is logged and
     * ends that call with nothing changed.
     */
    public static void fillFromCache(FormSession formSession, String dictionaryPrefix) {
	Map<String, Object> cache = getCache(formSession);
	PropertyGroup pg;
	try {
	    pg = formSession.getDataDictionary().getPropertyGroup(dictionaryPrefix);
	} catch (NameNotFoundException e) {
	    LOGGER.error("Unable to find name {} in dictionary", dictionaryPrefix);
	    return;
	}
	for (Object child : pg.getChildren()) {
	    if (child instanceof Property) {
		Property property = (Property) child;
		String propertyKey = property.getPropertyKey(formSession.getSessionDictionary());
		Object propertyValue = formSession.getSessionDictionary().getPropertyValue(propertyKey);
		if (propertyValue == null) {
		    // Upper-casing matches how ConnectDictionaryAccessor stores cache keys; for example, a
		    // key Applicant[1].Name is looked up as APPLICANT[1].NAME.
		    Object cacheValue = cache.get(propertyKey.toUpperCase());
		    if (cacheValue != null) {
			try {
			    LOGGER.debug("Completing value from cache {}", propertyKey);
			    formSession.getSessionDictionary().setPropertyValue(propertyKey, cacheValue);
			} catch (Exception e) {
			    LOGGER.error(e.getMessage(), e);
			}
		    }
		}
	    } else if (child instanceof PropertyGroup) {
		PropertyGroup childGroup = (PropertyGroup) child;
		String pk = childGroup.getPropertyGroupKey(formSession.getSessionDictionary());
		fillFromCache(formSession, pk);
	    }
	}
    }
}
