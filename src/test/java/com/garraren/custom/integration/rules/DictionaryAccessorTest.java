/*
 * Checks ConnectDictionaryAccessor, InteractiveEntityDictionaryAccessor and CacheHelper against a
 * Customer defined with an Entity group (Name, Balance, Address.City) and a PermValues group
 * (Limit). defineCustomer runs before every test and gives it a fresh context and session, so
 * values and caches never carry over from one test to the next.
 */
package com.garraren.custom.integration.rules;

import static com.garraren.custom.integration.rules.Forms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;

import java.util.Collections;
import java.util.Map;

import javax.naming.NameNotFoundException;

import org.junit.Before;
import org.junit.Test;

public class DictionaryAccessorTest {

    private FormContext context;
    private FormSession session;

    @Before
    public void defineCustomer() {
	context = new FormContext();
	context.getDataDictionary().defineProperty("Customer.Entity.Name", "String");
	context.getDataDictionary().defineProperty("Customer.Entity.Balance", "BigDecimal");
	context.getDataDictionary().defineProperty("Customer.Entity.Address.City", "String");
	context.getDataDictionary().defineProperty("Customer.PermValues.Limit", "String");
	session = new FormSession(context);
    }

    @Test
    public void connectAccessorWorksRelativeToItsGroup() throws Exception {
	// Paths resolve under the root Customer.Entity[1]: "Name" with no dot, "[2].Name" for another
	// instance of the root group and ".Address[1].City" for a child group, as the asserts that
	// follow show.
	ConnectDictionaryAccessor accessor = new ConnectDictionaryAccessor(session, "Customer.Entity[1]");
	accessor.setValue("Name", "Ann", false);
	accessor.setValue("[2].Name", "Bob", false);
	accessor.setValue(".Address[1].City", "Lima", false);
	assertEquals("Ann", value(session, "Customer[1].Entity[1].Name"));
	assertEquals("Bob", accessor.getValue("[2].Name", false));
	assertEquals("Lima", accessor.getValue(".Address[1].City", false));
	assertEquals("BigDecimal", accessor.getType("Balance"));
	// Only items directly in the group are listed; City appears under ".Address[1]", and a missing
	// group gives an empty set rather than an exception.
	assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Name", "Balance")), accessor.getPropertyNames(""));
	assertEquals(Collections.singleton("Address"), accessor.getChildGroupNames(""));
	assertEquals(Collections.singleton("City"), accessor.getPropertyNames(".Address[1]"));
	assertTrue(accessor.getChildGroupNames(".Missing[1]").isEmpty());

	// deleteGroup takes a full path, not one relative to the accessor; City then reads null while
	// Name in the same entity stays.
	accessor.deleteGroup("Customer[1].Entity[1].Address");
	assertNull(accessor.getValue(".Address[1].City", false));
	assertEquals("Ann", accessor.getValue(".Name", false));
    }

    @Test
    public void connectAccessorFailsOnUndefinedNames() throws Exception {
	ConnectDictionaryAccessor accessor = new ConnectDictionaryAccessor(session, "Customer.Entity");
	try {
	    // With the cache flag false, an undefined item fails with NameNotFoundException, as do
	    // getType for it and deleting an undefined group.
	    accessor.setValue("Phone", "555", false);
	    fail();
	} catch (NameNotFoundException expected) {
	}
	try {
	    accessor.getType("Phone");
	    fail();
	} catch (NameNotFoundException expected) {
	}
	try {
	    accessor.deleteGroup("Customer[1].Missing");
	    fail();
	} catch (NameNotFoundException expected) {
	}
    }

    @Test
    public void cacheTakesWhatTheDictionaryCannotHold() throws Exception {
	ConnectDictionaryAccessor accessor = new ConnectDictionaryAccessor(session, "Customer.Entity");
	// With the flag true, the undefined Phone goes into the cache under the upper-cased full path
	// with [1] filled in, "CUSTOMER[1].ENTITY[1].PHONE", even though the root was given without
	// indexes. A read with false skips the cache, and setValueInCache with null clears the entry.
	accessor.setValue("Phone", "555", true);
	assertEquals("555", accessor.getCache().get("CUSTOMER[1].ENTITY[1].PHONE"));
	assertEquals("555", accessor.getValue("Phone", true));
	assertNull(accessor.getValue("Phone", false));
	accessor.setValueInCache("Phone", null);
	assertNull(accessor.getValue("Phone", true));
    }

    @Test
    public void interactiveAccessorWritesIntoTheEntityAndPermValues() throws Exception {
	// Rooted at Customer[1], relative paths land inside Entity[1], and a "_permvalues" suffix
	// sends the item into PermValues[1]. A later null write leaves the stored "100", and an
	// undefined permvalues name does not throw.
	InteractiveEntityDictionaryAccessor accessor = new InteractiveEntityDictionaryAccessor(session, "Customer[1]");
	accessor.setValue(".Address[1].City", "Lima", false);
	accessor.setValue(".Limit_permvalues", "100", false);
	accessor.setValue(".Limit_permvalues", null, false);
	accessor.setValue(".Missing_permvalues", "1", false);
	accessor.setValue(".Phone", "555", true);
	assertEquals("Lima", value(session, "Customer[1].Entity[1].Address[1].City"));
	assertEquals("Lima", accessor.getValue(".Address[1].City", false));
	assertEquals("100", value(session, "Customer[1].PermValues[1].Limit"));
	assertEquals("555", accessor.getValue(".Phone", true));
	assertEquals(Collections.singleton("City"), accessor.getPropertyNames(".Address[1]"));
	// The root listing shows the entity's groups only, so PermValues is not among them.
	assertEquals(Collections.singleton("Address"), accessor.getChildGroupNames(""));
    }

    @Test
    public void cachesLiveOnTheMainSessionAndTheContext() {
	// A session created with session as its parent shares its cache and session map. A separate
	// session on the same context shares only the application cache, and a new context gets its
	// own.
	FormSession child = new FormSession(context, session);
	FormSession other = new FormSession(context);
	assertSame(CacheHelper.getCache(session), CacheHelper.getCache(child));
	assertNotSame(CacheHelper.getCache(session), CacheHelper.getCache(other));
	assertSame(CacheHelper.getSessionMap(session), CacheHelper.getSessionMap(child));
	assertNotSame(CacheHelper.getSessionMap(session), CacheHelper.getCache(session));
	assertSame(CacheHelper.getApplicationCache(session), CacheHelper.getApplicationCache(other));
	assertNotSame(CacheHelper.getApplicationCache(session), CacheHelper.getApplicationCache(new FormSession(new FormContext())));

	CacheHelper.getCache(child).put("KEY", "value");
	// Cleaning through the child empties the main session's cache.
	CacheHelper.cleanCache(child);
	assertTrue(CacheHelper.getCache(session).isEmpty());
    }

    @Test
    public void fillFromCacheFillsOnlyEmptyItemsNestedGroupsToo() throws Exception {
	// Name already holds "Ann", so the cached "Bob" must not replace it. fillFromCache fills only
	// empty items, nested Address included, and ignores an unknown root without throwing.
	session.getSessionDictionary().setPropertyValue("Customer.Entity.Name", "Ann");
	Map<String, Object> cache = CacheHelper.getCache(session);
	cache.put("CUSTOMER[1].ENTITY[1].NAME", "Bob");
	cache.put("CUSTOMER[1].ENTITY[1].BALANCE", "10");
	cache.put("CUSTOMER[1].ENTITY[1].ADDRESS[1].CITY", "Lima");
	CacheHelper.fillFromCache(session, "Customer[1].Entity[1]");
	CacheHelper.fillFromCache(session, "Unknown");
	assertEquals("Ann", value(session, "Customer.Entity.Name"));
	assertEquals("10", value(session, "Customer.Entity.Balance"));
	assertEquals("Lima", value(session, "Customer.Entity.Address.City"));
    }
}
