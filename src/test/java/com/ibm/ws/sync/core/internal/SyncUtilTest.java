/*
 * Fixes by example the version helpers of SyncUtil: mapping four-part versions to three-part
 * offering versions and back, dropping the qualifier, the major-minor key, and numeric comparison.
 */
package com.ibm.ws.sync.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rules that the lookups rest on. */
public class SyncUtilTest {

    @Test
    public void convertsBetweenFourPartAndOfferingVersions() {
        assertEquals("7.0.1", SyncUtil.convertExternalVersionToInternalVersion("7.0.0.1"));
        // The fourth part folds into the third as third times 1000 plus fourth, so 5 and 12 give
        // 5012.
        assertEquals("8.5.5012", SyncUtil.convertExternalVersionToInternalVersion("8.5.5.12"));
        assertEquals("8.5.5.12", SyncUtil.convertInternalVersionToExternalVersion("8.5.5012.20140101_0000"));
        assertEquals("7.0.1", SyncUtil.getVersionWithoutQualifier("7.0.1.20090101_1200"));
        assertEquals("70", SyncUtil.getMajorAndMinorVersion("7.0.0.1"));
    }

    @Test
    public void comparesVersionsNumericallyWithMissingPartsAsZero() {
        assertTrue(SyncUtil.compareVersion("1.10", "1.9") > 0);
        assertTrue(SyncUtil.compareVersion("7.0.0.1", "7.0.0.11") < 0);
        assertEquals(0, SyncUtil.compareVersion("1.0", "1.0.0.0"));
    }
}
