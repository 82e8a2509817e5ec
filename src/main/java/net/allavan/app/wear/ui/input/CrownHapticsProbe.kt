package net.allavan.app.wear.ui.input

/**
 * Класс платформы Wear с идентификаторами хаптики короны.
 */
private const val GMS_HAPTIC_CONSTANTS_CLASS = "com.google.wear.input.WearHapticFeedbackConstants"

object CrownHapticsProbe {

    /**
     * The reflection runs once, on first access. A failure is cached as null and is not retried.
     */
    val constants: CrownHapticConstants? by lazy {
        probe(GMS_HAPTIC_CONSTANTS_CLASS, CrownHapticsProbe::class.java.classLoader)
    }

    val available: Boolean get() = constants != null

    /**
     * Прочитать значения через статические геттеры класса [className] из
     * [loader]. `null`, если класс или геттер недоступны или вернули не `Int`.
     */
    internal fun probe(className: String, loader: ClassLoader): CrownHapticConstants? =
        runCatching {
            // The class is initialized here, so errors from its static initializer are turned into
            // null by runCatching, the same as a missing class or getter.
            val clazz = Class.forName(className, true, loader)
            fun field(name: String): Int? =
                clazz.getMethod(name).invoke(null) as? Int

            val scrollItemFocus = field("getScrollItemFocus")
            val scrollTick = field("getScrollTick")
            val scrollLimit = field("getScrollLimit")
            // All three ids are required; a partial set yields null.
            if (scrollItemFocus != null && scrollTick != null && scrollLimit != null) {
                CrownHapticConstants(scrollItemFocus, scrollTick, scrollLimit)
            } else {
                null
            }
        }.getOrNull()
}
