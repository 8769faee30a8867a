package parameters

import kotlin.reflect.KClass

class ParameterHolder(val parameters: List<Any?> = ArrayList()) {
    var index: Int = 0
    val defaultValue: Boolean? = null

    // Returns the current parameter if it is an instance of the class, and moves on to the next one
    fun nextMatching(clazz: KClass<*>): Any? {
        val current = parameters.getOrNull(index).let { if (clazz.isInstance(it)) it else null }

        // The index never passes the last element, so once there every call returns it again; a
        // non-matching value never advances it.
        if (current != null && index < parameters.lastIndex) {
            index++
        }
        return current
    }

    override fun toString(): String =
        "DefinitionParameters$parameters"
}
