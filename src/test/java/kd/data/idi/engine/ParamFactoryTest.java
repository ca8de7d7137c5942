/*
 * Checks how ParamFactory reads configuration values from the demo data, which is loaded again
 * before each test. It covers reading a stored value as a string, an int and a boolean, and what
 * happens when a key is absent. A key that is missing on its first read is remembered as missing,
 * so later reads answer from the cache even after a row is stored for it.
 */
package kd.data.idi.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DemoData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ParamFactoryTest {

	@BeforeEach
	void load() {
		DemoData.load("stubs/demo");
	}

	@Test
	void readsTheStoredValue() {
		assertEquals("5000", ParamFactory.getString("timeout"));
		// getTimeOut gives the same stored text "5000" as the int 5000.
		assertEquals(5000, ParamFactory.getTimeOut());
		assertTrue(ParamFactory.getBoolean("isExpend", false));
	}

	@Test
	void anAbsentKeyIsCachedAsNullAndNotQueriedAgain() {
		assertNull(ParamFactory.getString("absent.key"));
		// The miss is kept in the "param" cache under the key as the text "<null>", and this entry
		// is what answers the next read.
		assertEquals("<null>", CacheManager.get("param", "absent.key"));

		// stored after the first read: the second read answers from the cache
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("idi_param_config");
		param.set("param_key", "absent.key");
		param.set("param_val", "stored later");
		SaveServiceHelper.save(new DynamicObject[]{param});
		// The saved row is ignored here because the cached "<null>" still answers getString.
		assertNull(ParamFactory.getString("absent.key"));
		// getParam returns the saved row, so it does not answer from the cache entry that
		// getString uses.
		assertEquals("stored later", ParamFactory.getParam("absent.key").getString("param_val"));
	}

	@Test
	void absentKeysGiveTheDefaults() {
		// The second pass reads keys whose miss the first pass has already cached. Both true and
		// false come back for the same flag, which shows that the caller's default is applied on
		// each read and is not cached with the miss.
		for (int read = 0; read < 2; read++) {
			assertTrue(ParamFactory.getBoolean("absent.flag", true));
			assertFalse(ParamFactory.getBoolean("absent.flag", false));
			assertEquals(42, ParamFactory.getInt("absent.number", 42));
		}
	}
}
