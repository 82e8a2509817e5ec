/*
 * Checks that NoOpUpdateGateway answers a manual check with the NotSupported instance, and that
 * starting a download or an install leaves its status Idle.
 */
package net.allavan.update.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertSame
import org.junit.Test

class NoOpUpdateGatewayTest {
    @Test
    fun reportsNotSupportedAndStaysIdle() = runBlocking {
        val gateway: UpdateGateway = NoOpUpdateGateway()
        assertSame(UpdateCheckResult.NotSupported, gateway.check(CheckTrigger.MANUAL))
        gateway.startDownload()
        gateway.installNow()
        assertSame(UpdateStatus.Idle, gateway.status.value)
    }
}
