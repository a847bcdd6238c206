package net.sylerio.myonly.cloud

/**
 * Names that can't be used as file names: the current and parent directory and the device names
 * reserved on Windows.
 */
internal fun buildExcludedNames(): List<String> =
    listOf(".", "..", "con", "prn", "aux", "nul") + (1..9).flatMap { listOf("com$it", "lpt$it") }

/**
 * The reductions of [UNS.excludedNames]: a name whose reduction is one of these looks like an
 * excluded name and is excluded too.
 */
internal fun buildExcludedReducedNames(): Set<String> = UNS.excludedNames.map { UNS.reduce(it) }.toSet()
