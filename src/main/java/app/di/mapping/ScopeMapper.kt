/*
 * Maps any Kotlin class to its full name using Koin's getFullName.
 */
package app.di.mapping

import kotlin.reflect.KClass
import org.koin.ext.getFullName

object ScopeMapper : (KClass<*>) -> Any? {
    override operator fun invoke(type: KClass<*>): Any? = type.getFullName()
}
