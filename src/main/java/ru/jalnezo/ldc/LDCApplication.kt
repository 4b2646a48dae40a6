/*
 * Application subclass that gives MainActivity to the base application as its main activity class.
 */
package ru.jalnezo.ldc

import ru.jalnezo.simedpatientcommon.SimedApplication

class LDCApplication : SimedApplication() {
    override fun getMainActivityClass(): Class<*> = MainActivity::class.java

}
