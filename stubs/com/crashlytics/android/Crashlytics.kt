// Stand-in for Crashlytics crash reporting (com.crashlytics), a service that is not served: a kit
// that Fabric.with accepts and that reports nothing.
package com.crashlytics.android

class Crashlytics
