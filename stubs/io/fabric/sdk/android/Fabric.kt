// Stand-in for Fabric (io.fabric), a crash reporting service that is not served: it accepts the
// kits and starts nothing.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) {}
}
