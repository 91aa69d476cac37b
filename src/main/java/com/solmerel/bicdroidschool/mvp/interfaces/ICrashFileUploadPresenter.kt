/*
 * Declares one call; the implementation here uploads the crash files and then clears them.
 */
package com.solmerel.bicdroidschool.mvp.interfaces

interface ICrashFileUploadPresenter {
    fun uploadCrashFiles()
}
