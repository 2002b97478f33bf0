/**
 * Prints the core greeting, giving the root project a main class.
 */
object Main extends App { println(Greeting.text) }
