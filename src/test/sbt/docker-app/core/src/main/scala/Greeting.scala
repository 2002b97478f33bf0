/**
 * Supplies the text that the docker-app root project's Main prints.
 */
object Greeting { val text = "Hello" }
