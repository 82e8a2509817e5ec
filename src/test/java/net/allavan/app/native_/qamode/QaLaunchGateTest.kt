/*
 * Checks QaLaunchGate's rules for when a QA recording may autostart or a recovery probe may run,
 * how the launch extra's string is read as a flag, and which run ids and autostop values
 * parseConfig turns into a QaScenarioConfig.
 */
package net.allavan.app.native_.qamode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QaLaunchGateTest {
    @Test
    fun aProductionBuildNeedsQaModeAndTheExtra() {
        // In a production build the extra alone is not enough, and QA mode must also be on.
        assertFalse(QaLaunchGate.shouldAutostartRecording(isProd = true, qaModeEnabled = false, extraFlagPresent = true))
        assertTrue(QaLaunchGate.shouldAutostartRecording(isProd = true, qaModeEnabled = true, extraFlagPresent = true))
        // Outside production the extra is enough without QA mode, but QA mode without the extra is
        // not.
        assertTrue(QaLaunchGate.shouldRunRecoveryProbe(isProd = false, qaModeEnabled = false, extraFlagPresent = true))
        assertFalse(QaLaunchGate.shouldRunRecoveryProbe(isProd = false, qaModeEnabled = true, extraFlagPresent = false))
        // Upper-case "YES" counts as present, while "on" and a missing value do not.
        assertTrue(QaLaunchGate.extraFlagPresent("YES"))
        assertFalse(QaLaunchGate.extraFlagPresent("on"))
        assertFalse(QaLaunchGate.extraFlagPresent(null))
    }

    @Test
    fun theScenarioConfigNeedsASafeRunIdAndAnAutostopInRange() {
        // Letters, digits, underscore, dot and hyphen pass, and 1000 ms is the lowest autostop
        // accepted.
        assertEquals(QaLaunchGate.QaScenarioConfig("run_1.a-b", 1000), QaLaunchGate.parseConfig("run_1.a-b", 1000))
        // A path-like id, an empty id, an id of 97 characters, 999 ms, or no autostop each yield
        // null.
        assertNull(QaLaunchGate.parseConfig("../run", 5000))
        assertNull(QaLaunchGate.parseConfig("", 5000))
        assertNull(QaLaunchGate.parseConfig("r".repeat(97), 5000))
        assertNull(QaLaunchGate.parseConfig("run", 999))
        assertNull(QaLaunchGate.parseConfig("run", null))
    }
}
