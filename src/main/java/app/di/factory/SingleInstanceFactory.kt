/*
 * Creates the holder's instance on first invocation by running its definition with the context's
 * scope and parameters, then stores it on the holder so later invocations find it set and do
 * nothing. A failure inside the definition is rethrown as an InstanceCreationException that keeps
 * the original exception as its cause.
 */
package app.di.factory

import org.koin.core.error.InstanceCreationException
import org.koin.core.instance.InstanceContext
import org.koin.core.logger.Level
import org.koin.core.parameter.ParametersHolder

/**
 * Single holder
 * Creates the holder's instance once, when it has none yet.
 */
class SingleInstanceFactory(
  private val holder: InstanceHolder,
  private val context: InstanceContext
) : () -> Unit {

  override operator fun invoke() {
    var value = holder.instance
    if (value == null) {
      value = if (value == null) {
        val definition = holder.definition
        val logger = context.logger
        logger.debug("| (+) '$definition'")
        try {
          // When context.parameters is null, a new ParametersHolder() is passed as the parameters.
          definition.definition.invoke(context.scope, context.parameters ?: ParametersHolder())
        } catch (e: Exception) {
          // Keeps the stack frames only up to the first one that comes from a sun.reflect class.
          val stack = e.toString() + "\n\t" + e.stackTrace
            .takeWhile { !it.className.contains("sun.reflect") }
            .joinToString("\n\t")
          val message = "* Instance creation error : could not create instance for '$definition': $stack"
          logger.isAt(Level.ERROR)
          throw InstanceCreationException("Could not create instance for '$definition'", e)
        }
      } else {
        value ?: throw IllegalStateException("Single instance created couldn't return value")
      }
      holder.instance = value
    }
  }
}
