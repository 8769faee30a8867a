package app.qualifier

import org.koin.core.qualifier.Qualifier

/**
 * Qualifier of the root scope: its value is the root scope id, "_root_".
 */
class RootQualifier : Qualifier {
	override val value: String = "_root_"
}
