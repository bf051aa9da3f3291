package com.evrevio.worker

import androidx.core.content.FileProvider

/**
 * Adds no behaviour; file sharing comes entirely from FileProvider.
 */
class WorkerUpdateFiles : FileProvider()
