// Stand-in for SDL's Java surface (org.libsdl.app.SDLSurface): a plain SurfaceView.
package org.libsdl.app

import android.content.Context
import android.view.SurfaceView

open class SDLSurface(context: Context) : SurfaceView(context)
