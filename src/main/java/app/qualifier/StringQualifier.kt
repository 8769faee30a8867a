/*
 * Koin qualifier keyed by a class's full name. Two instances made from the same KClass are equal
 * and hash alike. The exact-class check means subclass instances never compare equal to this
 * class.
 */
package app.qualifier

import kotlin.reflect.KClass
import org.koin.core.qualifier.Qualifier
import org.koin.ext.getFullName

class StringQualifier(type: KClass<*>) : Qualifier {
	override val value: String = type.getFullName()

	override fun equals(other: Any?): Boolean {
		if (this === other) return true

		if (other?.javaClass != StringQualifier::class.java) {
			return false
		}

		other as StringQualifier
		return value == other.value
	}

	override fun hashCode(): Int {
		return value.hashCode()
	}

	override fun toString(): String {
		return "q:'$value'"
	}
}
