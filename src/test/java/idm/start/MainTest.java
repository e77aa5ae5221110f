/*
 * Runs Main.main with command-line options, capturing what it prints, and checks the driver files,
 * data folders and MainPreferences it leaves behind. Before each test the stored preferences are
 * removed and the environment folders are created, so every run starts as a first start. The tests
 * cover setup, driver copy, delete, help, unknown options, and the plain start that runs setup
 * only once.
 */
package idm.start;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import idm.ftdi.programmator.view.MainFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The command-line options of Main, with APPDATA, HOMEDRIVE and SystemRoot under target/main-env
 * (set by the build).
 */
class MainTest {

	/**
	 * The program's data folder is built under APPDATA with Windows separators; setup must create
	 * it and delete must remove it.
	 */
	private final File data = new File(System.getenv("APPDATA") + "\\ZNTC_Soft\\MR_ASIC2\\");
	private final File driver = new File(System.getenv("SystemRoot") + "\\System32\\ftd2xx.dll");
	/**
	 * After setup the test checks only that this file exists.
	 */
	private final File systemDriver = new File(System.getenv("SystemRoot") + "\\System32\\\\drivers\\ftdibus.sys");

	@BeforeEach
	void freshSettings() {
		// Removing the stored preferences makes the next start behave as a first start.
		new MainPreferences().remove();
		new File(System.getenv("APPDATA")).mkdirs();
		// Only the parent of SystemRoot is created here; the System32 folders are left for setup
		// to make.
		new File(System.getenv("SystemRoot")).getParentFile().mkdirs();
	}

	/**
	 * Swaps System.out for a buffer while main runs, restores it in finally even if main throws,
	 * and returns the printed text.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}

	@Test
	void setupCopiesTheDriversMakesTheFoldersAndStoresTitleFoldersAndVersion() throws Exception {
		run("-s");
		// The installed driver must be a byte-for-byte copy of the bundled resource.
		assertArrayEquals(Main.class.getResourceAsStream("/res/FTDI/win32/i386/ftd2xx.dll").readAllBytes(),
				Files.readAllBytes(driver.toPath()));
		assertTrue(systemDriver.exists());
		assertTrue(new File(data, "log").isDirectory());
		MainPreferences preferences = new MainPreferences();
		assertEquals("MR_ASIC2", preferences.getTitle());
		assertEquals(data.getAbsolutePath(), preferences.getAppdata());
		// Both paths are made absolute before comparing, so a stored relative log path still
		// matches.
		assertEquals(new File(data, "log").getAbsolutePath(), new File(preferences.getLogPath()).getAbsolutePath());
		assertEquals("1.0", preferences.getVersion());
	}

	@Test
	void driverCopyReplacesTheFiles() throws Exception {
		run("-s");
		// The driver is overwritten first, so the comparison below can only pass if -r copies the
		// resource again.
		Files.writeString(driver.toPath(), "changed");
		String printed = run("-r");
		assertTrue(printed.contains("FTDI Setup is complete"));
		assertArrayEquals(Main.class.getResourceAsStream("/res/FTDI/win32/i386/ftd2xx.dll").readAllBytes(),
				Files.readAllBytes(driver.toPath()));
	}

	@Test
	void deleteRemovesTheProgramsFolderAndSettingsAndLeavesTheFoldersBesideIt() {
		run("-s");
		// A sibling folder under the same parent shows that delete removes only the program's own
		// folder.
		File beside = new File(data.getAbsoluteFile().getParentFile(), "other");
		beside.mkdirs();
		assertTrue(data.exists());
		run("-d");
		assertFalse(data.exists());
		assertTrue(beside.exists());
		// The stored version reads as empty once delete has removed the settings.
		assertEquals("", new MainPreferences().getVersion());
	}

	@Test
	void helpPrintsTheOptionsAndAnUnknownOptionDoesNothing() {
		// Each of the three help spellings must print the option list.
		for (String option : new String[] {"-h", "-?", "/?"}) {
			assertTrue(run(option).contains("-d\t Delete programmer"));
		}
		// An unknown option prints nothing and stores no version, which shows that setup did not
		// run.
		assertEquals("", run("-x"));
		assertEquals("", new MainPreferences().getVersion());
	}

	@Test
	void theFirstStartRunsSetupAndALaterStartSkipsIt() {
		// A plain start with no stored settings runs setup before it opens the window.
		assertTrue(run().contains("Setup is complete"));
		Windows.window(MainFrame.class);
		// The first log file appears in the log folder once the main window is up.
		assertTrue(new File(data, "log/MR_ASIC2_0.log").exists());
		// A second plain start finds the stored settings and skips setup, while -c runs it again
		// after the settings are removed.
		assertFalse(run().contains("Setup programmer"));
		new MainPreferences().remove();
		assertTrue(run("-c").contains("Setup is complete"));
	}
}
