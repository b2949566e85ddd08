package app.automation

/** A [DriverConfig] paired with its [DriverConfig.DriverOptions]. */
class DriverSelection(val config: DriverConfig, val options: DriverConfig.DriverOptions)
