package com.dornetec.simcdu.helper

/** Start-with-Windows option and its toggle callback for the window settings. */
class WindowOptions(val startWithWindows: Boolean?, val onStartWithWindows: (Boolean) -> Unit)
