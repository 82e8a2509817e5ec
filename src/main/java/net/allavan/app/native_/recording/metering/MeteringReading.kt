package net.allavan.app.native_.recording.metering

/** One metering tick's dBFS readings. */
data class MeteringReading(val averagePowerDbfs: Double, val peakPowerDbfs: Double)
