/*
 * Checks the device store on Robolectric's application context: MAC lookups ignore case, the full
 * listing starts with an extra row ahead of the stored devices, and name, password and deletion
 * changes survive closing and reopening the store.
 */
package com.example.hlk_sw16.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoDaoTest {

	private DeviceInfoDao open() {
		return new DeviceInfoDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void macLookupIgnoresCaseAndAddRowComesFirst() {
		DeviceInfoDao dao = open();
		dao.insertSingleData(new DeviceInfoCache("", "AABBCCDDEEFF", "Hall", "888888"));
		dao.insertSingleData(new DeviceInfoCache("", "112233445566", "Yard", "123456"));
		// The MAC was stored in upper case and is found in lower case.
		assertTrue(dao.isDeviceExist("aabbccddeeff"));
		assertFalse(dao.isDeviceExist("aabbccddeef0"));
		assertNull(dao.fetchDeviceByID("aabbccddeef0"));
		DeviceInfoCache hall = dao.fetchDeviceByID("aaBBccDDeeFF");
		assertEquals("Hall", hall.getName());
		assertEquals("888888", hall.getPwd());

		ArrayList<DeviceInfoCache> all = dao.queryAllDevice();
		dao.closeDb();
		// Two inserts list as three rows: an entry with id -999 first, then the devices in
		// insertion order.
		assertEquals(3, all.size());
		assertEquals("-999", all.get(0).getId());
		assertEquals(hall.getId(), all.get(1).getId());
		assertEquals("Yard", all.get(2).getName());
	}

	@Test
	public void updateAndDeleteArePersisted() {
		DeviceInfoDao dao = open();
		dao.insertSingleData(new DeviceInfoCache("", "aabbccddeeff", "HLK-SW16K", "888888"));
		dao.insertSingleData(new DeviceInfoCache("", "112233445566", "HLK-SW16K", "888888"));
		DeviceInfoCache device = dao.fetchDeviceByID("AABBCCDDEEFF");
		device.setName("Kitchen");
		device.setPwd("654321");
		dao.updateData(device);
		// Closing and then opening a new DAO makes the reads below check what was persisted, not
		// the object just edited.
		dao.closeDb();

		dao = open();
		DeviceInfoCache stored = dao.fetchDeviceByID("aabbccddeeff");
		assertEquals("Kitchen", stored.getName());
		assertEquals("654321", stored.getPwd());
		// The second device still has the old name, so the update touched only the first.
		assertEquals("HLK-SW16K", dao.fetchDeviceByID("112233445566").getName());
		dao.deleteData(stored);
		dao.closeDb();

		dao = open();
		assertFalse(dao.isDeviceExist("aabbccddeeff"));
		// Two rows remain: the leading entry and the other device.
		assertEquals(2, dao.queryAllDevice().size());
		dao.closeDb();
	}
}
