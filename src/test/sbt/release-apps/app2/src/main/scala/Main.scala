/**
 * Prints its name, so app2 has a main class to package.
 */
object Main extends App { println("app2") }
