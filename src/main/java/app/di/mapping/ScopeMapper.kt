package app.di.mapping

import kotlin.reflect.KClass

/**
 * Function object, so the class lookup can be passed wherever a (KClass) -> Any? is expected.
 */
object ScopeMapper : (KClass<*>) -> Any? {
    override operator fun invoke(it: KClass<*>): Any? = n1.a_2.a(it)
}
