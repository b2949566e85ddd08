package ge.devtool.app.model

import kotlinx.serialization.json.Json

/** The JSON instance shared by every reader and writer of the tool's files. */
val wireJson: Json = Json { ignoreUnknownKeys = true }
