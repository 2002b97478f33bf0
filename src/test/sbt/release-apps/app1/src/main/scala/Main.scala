/**
 * Prints its name, so app1 has a main class to package.
 */
object Main extends App { println("app1") }
