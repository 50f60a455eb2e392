// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), whose native libraries this machine
// lacks: it builds and shows the surface and reports what it would hand to the native code.
package org.libsdl.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

open class SDLActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createSDLSurface(this))
        // No library is loaded and no native main runs here.
        Log.i("SDL", "libraries: ${getLibraries().joinToString()}; arguments: ${getArguments().joinToString(" ")}")
    }

    open fun createSDLSurface(context: Context): SDLSurface = SDLSurface(context)

    open fun getLibraries(): Array<String> = arrayOf("SDL3", "main")

    open fun getArguments(): Array<String> = emptyArray()
}
