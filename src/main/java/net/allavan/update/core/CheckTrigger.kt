package net.allavan.update.core

/** 触发检查的来源。 */
enum class CheckTrigger { COLD_START, FOREGROUND, MANUAL }
