/*
 * Robolectric tests of DeviceDb: the numbering and order of saved devices, which login fields
 * survive a save, and reading another database file with loadFrom. Each test starts from a fresh
 * process, and TemporaryFolder holds the files the last test creates.
 */
package core.common.app.data;

import android.database.sqlite.SQLiteDatabase;

import com.lanvolio.standalone.TestSupport;
import core.common.app.model.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceDbTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
	}

	@Test
	public void newDevicesGetNextIndexAndLastPlaceAndLoadInPlaceOrder()
	{
		Device a = TestSupport.savedDevice("A", null, null);
		Device b = TestSupport.savedDevice("B", null, null);
		// The first two saved devices get index and position 1 and 2 respectively.
		assertArrayEquals(new int[] { 1, 1, 2, 2 }, new int[] { a.index, a.position, b.index, b.position });
		a.position = 2;
		a.channelSort[0] = 3;
		// Swapping the positions makes loadAll return B first. channelSort is saved with the row,
		// since A, now second, keeps its 3.
		b.position = 1;
		DeviceDb.save(a);
		DeviceDb.save(b);
		List<Device> all = DeviceDb.loadAll();
		assertEquals(2, all.size());
		assertEquals("B", all.get(0).name);
		assertEquals(3, all.get(1).channelSort[0]);
	}

	@Test
	public void loginIsKeptOnlyWithAutoLoginAndNullLeavesIt()
	{
		Device d = TestSupport.savedDevice("A", "admin", "1234");
		// Null login fields leave the stored values as they are. Turning off autoLogin then makes
		// the saved device read back with an empty userId.
		d.userId = null;
		d.password = null;
		DeviceDb.save(d);
		assertEquals("1234", DeviceDb.loadAll().get(0).password);
		d.autoLogin = false;
		DeviceDb.save(d);
		assertEquals("", DeviceDb.loadAll().get(0).userId);
	}

	@Test
	public void loadFromReadsMissingColumnsAsEmptyAndOtherFilesAsNull() throws Exception
	{
		File legacy = tmp.newFile("a.db3");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
		// The table has only name and address, so the missing columns read as 0, empty text and
		// false.
		db.execSQL("CREATE TABLE devices (name TEXT, address TEXT)");
		db.execSQL("INSERT INTO devices VALUES (?, ?)", new Object[] { "Shop", "127.0.0.1" });
		db.close();
		Device d = DeviceDb.loadFrom(legacy.getPath()).get(0);
		assertEquals(0, d.port);
		assertEquals("", d.userId);
		assertFalse(d.autoLogin);

		db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
		// loadFrom gives null, rather than throwing, both when the devices table is missing and
		// for a file that is not a database.
		db.execSQL("DROP TABLE devices");
		db.close();
		assertNull(DeviceDb.loadFrom(legacy.getPath()));
		File text = tmp.newFile("b.db3");
		Files.write(text.toPath(), "not a database".getBytes());
		assertNull(DeviceDb.loadFrom(text.getPath()));
	}
}
