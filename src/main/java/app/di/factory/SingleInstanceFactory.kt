package app.di.factory

/**
 * Single holder
 * Creates the holder's instance once, when it has none yet.
 */
class SingleInstanceFactory(
  private val holder: InstanceHolder,
  private val cell: D.f_2
) : () -> Unit {

  override operator fun invoke() {
    var value = holder.instance
    // The definition runs only while no instance is held; later calls return at once.
    if (value == null) {
      value = if (value == null) {
        val definition = holder.definition
        val logger = cell.k as Z.e
        logger.b("| (+) '$definition'")
        try {
          // When cell.m is null, a new j1.a_2() is passed as the parameters.
          val parameters = cell.m as j1.a_2?
          definition.c.invoke(cell.l as m1.a_2, parameters ?: j1.a_2())
        } catch (e: Exception) {
          val stack = e.toString() + "\n\t" + e.stackTrace
            .takeWhile { !it.className.contains("sun.reflect") }
            .joinToString("\n\t")
          val message = "* Instance creation error : could not create instance for '$definition': $stack"
          logger.d(h1.a_2.ERROR)
          // The failure is rethrown wrapped, and holder.instance stays null.
          throw f1.b("Could not create instance for '$definition'", e)
        }
      } else {
        value ?: throw IllegalStateException("Single instance created couldn't return value")
      }
      holder.instance = value
    }
  }
}
