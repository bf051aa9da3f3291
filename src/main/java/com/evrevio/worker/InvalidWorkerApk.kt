/*
 * An IOException with a fixed message for a rejected worker update APK.
 */
package com.evrevio.worker

import java.io.IOException

class InvalidWorkerApk : IOException("Invalid worker update APK")
