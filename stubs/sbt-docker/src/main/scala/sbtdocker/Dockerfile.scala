// Stand-in for the sbt-docker library (see Docker.scala): the Dockerfile instructions that
// AntsliftDockerPlugin gives, and the processor that stages the added files and renders the text.
package sbtdocker

import sbt._
import scala.collection.mutable

case class Instruction(keyword: String, arguments: String, sources: Seq[File] = Nil)

/** A Dockerfile: its instructions, in call order. */
trait DockerfileBase {
  val instructions: mutable.Buffer[Instruction] = mutable.Buffer.empty
}

class Dockerfile extends DockerfileBase {
  private def instruction(keyword: String, arguments: String): Unit = instructions += Instruction(keyword, arguments)

  private def quoted(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  private def execForm(arguments: Seq[String]): String = arguments.map(quoted).mkString("[", ", ", "]")

  def from(image: String): Unit = instruction("FROM", image)
  def label(key: String, value: String): Unit = instruction("LABEL", s"$key=${quoted(value)}")
  def runRaw(command: String): Unit = instruction("RUN", command)
  def run(arguments: String*): Unit = instruction("RUN", execForm(arguments))
  def workDir(dir: String): Unit = instruction("WORKDIR", dir)
  def add(sources: Seq[File], destination: String): Unit = instructions += Instruction("ADD", destination, sources)
  def add(source: File, destination: String): Unit = add(Seq(source), destination)
  def expose(ports: Int*): Unit = instruction("EXPOSE", ports.mkString(" "))
  def volume(paths: String*): Unit = instruction("VOLUME", execForm(paths))
  def entryPoint(arguments: String*): Unit = instruction("ENTRYPOINT", execForm(arguments))
  def cmd(arguments: String*): Unit = instruction("CMD", execForm(arguments))
}

package staging {

  /** Copies the sources of the n-th instruction, an ADD, to `<stageDir>/n/` and names those copies in its text. */
  object DefaultDockerfileProcessor extends ((DockerfileBase, File) => String) {
    def apply(dockerfile: DockerfileBase, stageDir: File): String =
      dockerfile.instructions.zipWithIndex.map {
        case (Instruction("ADD", destination, sources), n) =>
          val staged = sources.map { source =>
            val copy = stageDir / n.toString / source.getName
            if (source.isDirectory) IO.copyDirectory(source, copy) else IO.copyFile(source, copy)
            s"$n/${source.getName}"
          }
          ("ADD" +: staged :+ destination).mkString(" ")
        case (Instruction(keyword, arguments, _), _) => s"$keyword $arguments"
      }.mkString("", "\n", "\n")
  }
}
