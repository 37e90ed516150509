/*
 * Unit tests for the string helpers in DistFileUtils: version parsing with fallbacks, cutting a
 * server address down to host and port, and screening archive entry names.
 */
package com.calsavo.conquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DistFileUtilsTest {
    @Test
    public void versionCodesFallBackWhenMissingOrNotANumber() {
        assertEquals(1001, DistFileUtils.parseVersionCode(" 1001\n", 7));
        assertEquals(7, DistFileUtils.parseVersionCode(null, 7));
        assertEquals(7, DistFileUtils.parseVersionCode("  ", 7));
        // Any fallback value, even a negative one, comes back unchanged.
        assertEquals(-1, DistFileUtils.parseVersionCode("latest", -1));
    }

    @Test
    public void serverHostIsReducedToHostAndPort() {
        assertEquals("play.example.org:8443", DistFileUtils.normalizeAuthority("https://play.example.org:8443/game/"));
        assertEquals("play.example.org", DistFileUtils.normalizeAuthority(" play.example.org?x=1 "));
        assertEquals("", DistFileUtils.normalizeAuthority(""));
    }

    @Test
    public void entryNamesLeavingTheFolderAreUnsafe() {
        // Dots inside a name are allowed; only a whole ".." segment or a drive prefix is refused.
        assertTrue(DistFileUtils.isSafeRelativePath("assets/app..js"));
        assertFalse(DistFileUtils.isSafeRelativePath("assets/../../escaped.txt"));
        assertFalse(DistFileUtils.isSafeRelativePath(".."));
        assertFalse(DistFileUtils.isSafeRelativePath("C:/Windows/escaped.txt"));
    }
}
