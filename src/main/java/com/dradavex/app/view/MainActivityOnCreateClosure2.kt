package com.dradavex.app.view

// No-op runnable
internal object MainActivityOnCreateClosure2 : Runnable{ override fun run() {} }
