/*
 * Holds a Koin instance's scope bookkeeping. At construction it creates the root scope and
 * registers both its qualifier and its id, so the root is present before any other scope is added.
 */
package app.scope

import org.koin.core.qualifier.Qualifier
import app.qualifier.RootQualifier
import org.koin.core.Koin
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.scope.Scope

class ScopeRegistry(_koin: Koin) {
    val koin: Koin
    val rootScope: Scope
    val qualifiers: HashSet<Qualifier?>
    val scopesById: ConcurrentHashMap<String?, Scope?>

    companion object {
        const val rootScopeId: String = "_root_"
        val rootQualifier: RootQualifier = RootQualifier()
    }

    init {
        qualifiers = HashSet<Qualifier?>()
        scopesById = ConcurrentHashMap<String?, Scope?>()
        koin = _koin
        // The root scope is built with the fixed id "_root_" and the shared rootQualifier. It is
        // then stored under that id below.
        rootScope = Scope(
            rootQualifier,
            rootScopeId,
            true,
            _koin
        )
        this.qualifiers.add(rootQualifier)
        this.scopesById.put(rootScopeId, rootScope)
    }
}
