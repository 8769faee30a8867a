package app.di.factory

import org.koin.core.definition.BeanDefinition

/**
 * Instance Holder.
 * Keeps the instance created from its definition.
 */
class InstanceHolder(val definition: BeanDefinition<*>) {
    var instance: Any? = null

    /**
     * Equality and hash use only the definition, whatever instance is held.
     */
    override fun equals(other: Any?): Boolean {
        val holder = other as? InstanceHolder
        return definition == holder?.definition
    }

    override fun hashCode(): Int = definition.hashCode()
}
