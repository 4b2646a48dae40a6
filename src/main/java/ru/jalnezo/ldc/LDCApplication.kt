package ru.jalnezo.ldc

import ru.jalnezo.simedpatientcommon.SimedApplication

/**
 * Points the shared application at this app's MainActivity.
 */
class LDCApplication : SimedApplication() {
    override val mainActivityClass: Class<*>
        get() = MainActivity::class.java

}
