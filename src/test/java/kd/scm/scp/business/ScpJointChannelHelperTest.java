/*
 * Checks the joint-channel helper against the seeded example data: two bill types together count
 * as a multi-joint system and one alone does not, and the seeded sales-out bill has ERP as a
 * default channel, but not MES, while the first order has no ERP default. It also expects the
 * default extension supports to add no properties and no filter.
 */
package kd.scm.scp.business;

import static kd.scm.scp.example.ExampleData.ORDER;
import static kd.scm.scp.example.ExampleData.SALOUT;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.scm.scp.business.sdk.ScpScheduleMatchSupportDefault;
import kd.scm.scp.business.transfer.AutoStockSupportToScfDefault;
import kd.scm.scp.example.ExampleData;

class ScpJointChannelHelperTest {

	/**
	 * This is a field initializer, so under JUnit's default per-method lifecycle seed() runs again
	 * for every test.
	 */
	private final ExampleData d = ExampleData.seed();

	@Test
	void jointChannelsFromTheSettings() {
		assertTrue(ScpJointChannelHelper.checkMultiJointSystem(Arrays.asList(ORDER, SALOUT)));
		assertFalse(ScpJointChannelHelper.checkMultiJointSystem(Collections.singletonList(ORDER)));
		assertTrue(ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(SALOUT, d.salOutId), "ERP"));
		assertFalse(ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(SALOUT, d.salOutId), "MES"));
		assertFalse(ScpJointChannelHelper.hasDefaultJointChannel(ExampleData.load(ORDER, d.order1Id), "ERP"));
	}

	@Test
	void extensionDefaultsAddNothing() {
		ScpScheduleMatchSupportDefault support = new ScpScheduleMatchSupportDefault();
		assertTrue(support.assembleExtPro().isEmpty());
		assertTrue(support.assembleExtPro2Order().isEmpty());
		assertNull(support.fixExtQFilter());
		assertTrue(new AutoStockSupportToScfDefault().assembleExtPro().isEmpty());
	}
}
