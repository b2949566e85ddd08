package ge.devtool.app.model

/** The platform of a device or simulator under test. */
enum class DevicePlatform { ANDROID, IOS }
