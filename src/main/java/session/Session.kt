/*
 * Holds instance holders for one session identified by a random UUID; equality and hash use only
 * that id and the class, so two sessions with the same enabled flag still differ. register keys a
 * holder by its definition's primary type and scope qualifier with no name qualifier, so a later
 * holder with the same key replaces the earlier one.
 */
package session

import app.di.factory.InstanceHolder
import org.koin.core.definition.indexKey

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID

class Session(val enabled: Boolean) {
    val id: String = UUID.randomUUID().toString()
    val pending = HashSet<InstanceHolder>()
    val mappings = HashMap<String, InstanceHolder>()
    val selected = HashSet<InstanceHolder>()
    val history = ArrayList<InstanceHolder>()

    fun register(holder: InstanceHolder) {
        mappings[indexKey(holder.definition.primaryType, null, holder.definition.scopeQualifier)] = holder
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
            (other != null && javaClass == other.javaClass && id == (other as Session).id)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
