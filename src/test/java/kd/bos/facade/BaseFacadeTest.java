/*
 * Exercises BaseFacade's extension-point registry through a small subclass that reads it.
 * Class-level setup builds two jars in a temporary folder, appends the folder and both jars to
 * java.class.path, and calls isLinux with the OS name briefly swapped, so every later test reads
 * what the scan filed. Tests also cover caller registration, jar resource loading, the OS check
 * and the log records written. Each test that registers uses its own point name, so results don't
 * depend on test order.
 */
package kd.bos.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.facade.base.BaseFacade;

public class BaseFacadeTest {

	/** The caller's part: a subclass that reads the registry. */
	static class Caller extends BaseFacade {
		/**
		 * Returns whatever list the registry holds for the point, or null when it holds none.
		 */
		List<String> read(String point) {
			return getRegisterClassByExpenPoint(point);
		}
	}

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private final Caller caller = new Caller();

	@BeforeClass
	public static void appendExtensionJarsToClassPath() throws IOException {
		// A directory and a jar without the resource come first, so the scan must skip them.
		File other = jar("other.jar", "other.txt", "hi");
		// Keys follow point_suffix. MyPoint_2 and MyPoint_3 share a value to check that duplicates
		// are filed once. NoUnderscore has no separator, and a_b_c is expected under "a", the text
		// before the first underscore.
		File ext = jar("ext.jar", "bos-facade.properties", "EntityOperateService_9=com.example.A\n"
				+ "MyPoint_1=com.example.\u00dc\nMyPoint_2=com.example.B\nMyPoint_3=com.example.B\n"
				+ "NoUnderscore=com.example.C\na_b_c=com.example.D\n");
		System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator
				+ tmp.getRoot() + File.pathSeparator + other + File.pathSeparator + ext);
		// Saved first so the finally block restores it even if the scan throws.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Mac OS X"); // not Linux, yet ":" separates the class path
		try {
			BaseFacade.isLinux(); // runs the class-path scan now
		} finally {
			System.setProperty("os.name", os);
		}
	}

	/**
	 * Writes one entry of UTF-8 text. The name may end in any extension, which the .zip test
	 * relies on.
	 */
	private static File jar(String name, String entry, String text) throws IOException {
		File file = new File(tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new JarEntry(entry));
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	@Test
	public void builtInPointsKeepTheirOrderAndUnknownReadsNull() {
		// Built-in lists come back in exactly this order, and an unregistered point reads as null,
		// not as an empty list.
		assertEquals(Arrays.asList("kd.bos.ca.operate.SignFormOperateFacade",
				"kd.bos.permission.domainsplit.form.PermFormFacadeImpl",
				"kd.bos.bd.ctsy.service.CtsyFormOpControlFacadeImpl",
				"kd.bos.form.push.MessagePushFormFacadeImpl",
				"kd.bos.login.auth.OpSecondConfirmFacade"), caller.read("FormOperateService"));
		assertEquals(Arrays.asList("kd.bos.workflow.facade.MetadataWriterFacadeForWorkflowImpl",
				"kd.bos.permission.domainsplit.PermMetadataWriterFacadeImpl"), caller.read("MetadataWriterService"));
		assertNull(caller.read("Unknown"));
	}

	@Test
	public void extensionJarAppendsAfterBuiltInNames() {
		List<String> entity = caller.read("EntityOperateService");
		// The jar's EntityOperateService_9 value lands after all six built-in names, so extension
		// entries are appended.
		assertEquals(Arrays.asList("kd.bos.service.botp.facade.OperateBfFacade",
				"kd.bos.service.ctbotp.facade.OperateSyncFacade",
				"kd.bos.ca.operate.SignEntityOperateFacade",
				"kd.bos.permission.domainsplit.entity.PermEntityFacadeImpl",
				"kd.bos.workflow.facade.EntityFacadeForWorkflowImpl",
				"kd.bos.service.operation.ProductEntityOperateFacade", "com.example.A"), entity);
	}

	@Test
	public void extensionKeysAreFiledByPrefixOnceEachAsUtf8() {
		List<String> mine = caller.read("MyPoint");
		// A size of 2 plus containsAll proves the duplicate B collapsed without fixing the order.
		// The non-ASCII name surviving shows the file was decoded as UTF-8, matching how jar()
		// wrote it.
		assertEquals(2, mine.size());
		assertTrue(mine.containsAll(Arrays.asList("com.example.\u00dc", "com.example.B")));
		assertNull(caller.read("NoUnderscore"));
		assertEquals(Arrays.asList("com.example.D"), caller.read("a"));
	}

	@Test
	public void registerStoresTheCallersListAndAppendsOnlyMissingNames() {
		// Must be mutable, because the second call appends R2 into this same object; assertSame
		// then shows the registry keeps the caller's list itself.
		List<String> impls = new ArrayList<>(Arrays.asList("com.example.R1"));
		BaseFacade.registerFacadeImpl("RegPoint", impls);
		BaseFacade.registerFacadeImpl("RegPoint", Arrays.asList("com.example.R1", "com.example.R2"));
		assertSame(impls, caller.read("RegPoint"));
		assertEquals(Arrays.asList("com.example.R1", "com.example.R2"), impls);
	}

	@Test
	public void registerWithNullOrEmptyListRegistersNothing() {
		// Neither null nor an empty list creates an entry, so both reads give null.
		BaseFacade.registerFacadeImpl("NullPoint", null);
		BaseFacade.registerFacadeImpl("EmptyPoint", new ArrayList<String>());
		assertNull(caller.read("NullPoint"));
		assertNull(caller.read("EmptyPoint"));
	}

	@Test
	public void loadResourceFromJarFileReadsTheEntry() throws IOException {
		String jar = new File(tmp.getRoot(), "other.jar").getPath();
		// Reads "hi" because jar() wrote exactly that text with no line break.
		assertEquals("hi", new BufferedReader(new InputStreamReader(
				BaseFacade.loadResourceFromJarFile(jar, "other.txt"), StandardCharsets.UTF_8)).readLine());
	}

	@Test
	public void loadResourceFromJarFileGivesNullForNonJarMissingEntryOrMissingFile() throws IOException {
		// A valid archive named .zip is expected to give null, as are a missing entry and a
		// missing file, none of them throwing.
		String zip = jar("zipped.zip", "other.txt", "hi").getPath();
		assertNull(BaseFacade.loadResourceFromJarFile(zip, "other.txt"));
		assertNull(BaseFacade.loadResourceFromJarFile(new File(tmp.getRoot(), "other.jar").getPath(), "none.txt"));
		assertNull(BaseFacade.loadResourceFromJarFile(new File(tmp.getRoot(), "missing.jar").getPath(), "other.txt"));
	}

	@Test
	public void isLinuxFollowsOsName() {
		// Restored in finally so later tests see the real OS name.
		String os = System.getProperty("os.name");
		try {
			System.setProperty("os.name", "Linux");
			assertTrue(BaseFacade.isLinux());
			System.setProperty("os.name", "Windows 10");
			assertFalse(BaseFacade.isLinux());
		} finally {
			System.setProperty("os.name", os);
		}
	}

	@Test
	public void logsThroughJavaUtilLoggingWithBaseFacadeAsSource() {
		// A handler on the logger named after BaseFacade catches its records, since LogFactory
		// names each logger after its class.
		final List<LogRecord> records = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger(BaseFacade.class.getName());
		logger.addHandler(handler);
		// ALL lets FINE records through, and setLevel(null) later makes the logger inherit its
		// parent's level again.
		logger.setLevel(Level.ALL);
		try {
			// Each of these three calls is expected to log once: registering at INFO, the read at
			// FINE and the missing jar at SEVERE.
			BaseFacade.registerFacadeImpl("LogPoint", new ArrayList<>(Arrays.asList("com.example.L")));
			caller.read("LogPoint");
			BaseFacade.loadResourceFromJarFile(new File(tmp.getRoot(), "missing.jar").getPath(), "x");
		} finally {
			logger.removeHandler(handler);
			logger.setLevel(null);
		}
		assertEquals(3, records.size());
		assertEquals("facade addFacadeImpl null:LogPoint", records.get(0).getMessage());
		List<Level> levels = Arrays.asList(Level.INFO, Level.FINE, Level.SEVERE);
		for (int i = 0; i < 3; i++) {
			assertEquals(levels.get(i), records.get(i).getLevel());
			assertEquals(BaseFacade.class.getName(), records.get(i).getSourceClassName());
		}
	}
}
