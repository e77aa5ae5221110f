package arto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The registry values through Windows' reg command, here the stand-in in stubs/ that the build
 * puts on the PATH.
 */
class WindowsRegistryTest {

	@Test
	void aValueAddedIsReadBackAndReadsAsNullOnceDeleted() {
		String location = "HKLM\\Software\\Sample Vendor";
		assertTrue(WindowsRegistry.addStringRegistry(location, "Path", "abc def"));
		assertEquals("abc def", WindowsRegistry.readRegistry(location, "Path"));
		assertTrue(WindowsRegistry.deleteRegistry(location, "Path"));
		assertNull(WindowsRegistry.readRegistry(location, "Path"));

		WindowsRegistry.addStringRegistry(location, "Path", "abc");
		assertTrue(WindowsRegistry.deleteDirectory(location));
		assertNull(WindowsRegistry.readRegistry(location, "Path"));
	}
}
