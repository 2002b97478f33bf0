// Stand-in for the sbt-docker library (package sbtdocker), which no registry here serves: only the
// members that AntsliftDockerPlugin calls. It writes the Dockerfile and runs the docker command line.
package sbtdocker

import sbt._
import sbt.Keys._
import scala.sys.process.{Process, ProcessLogger}

object DockerKeys {
  val docker = taskKey[ImageId]("Build a Docker image")
  val dockerfile = taskKey[DockerfileBase]("The Dockerfile that is built")
  val imageNames = taskKey[Seq[ImageName]]("Names the built image is tagged with")
  val buildOptions = settingKey[BuildOptions]("Options of docker build")
  val dockerBuildArguments = settingKey[Map[String, String]]("Build arguments (--build-arg) of docker build")
  val dockerPath = settingKey[String]("Path of the docker command")
}

object DockerSettings {
  import DockerKeys._

  /**
   * Unlike sbt-docker, these settings give docker / imageNames, buildOptions and dockerfile no
   * default and define no dockerPush or dockerBuildAndPush tasks, so a build using this stub must
   * set those keys itself.
   */
  lazy val baseDockerSettings: Seq[Def.Setting[_]] = Seq(
    docker := DockerBuild((docker / dockerfile).value, staging.DefaultDockerfileProcessor, (docker / imageNames).value,
      (docker / buildOptions).value, (docker / dockerBuildArguments).value, (docker / target).value,
      (docker / dockerPath).value, streams.value.log),
    docker / dockerPath := "docker",
    docker / dockerBuildArguments := Map.empty,
    docker / target := target.value / "docker"
  )
}

case class ImageId(id: String)

case class ImageName(registry: Option[String] = None, namespace: Option[String] = None, repository: String,
                     tag: Option[String] = None) {
  override def toString: String = (registry.toSeq ++ namespace :+ repository).mkString("/") + tag.fold("")(":" + _)
}

object ImageName {
  /** Parses `[registry/][namespace/]repository[:tag]`; a first part with a '.' or ':' is a registry. */
  def apply(name: String): ImageName = {
    val tagAt = name.lastIndexOf(':')
    val (path, tag) = if (tagAt > name.lastIndexOf('/')) (name.take(tagAt), Some(name.drop(tagAt + 1))) else (name, None)
    val parts = path.split('/').toList
    val (registry, rest) = parts match {
      case first :: tail if tail.nonEmpty && (first.contains('.') || first.contains(':')) => (Some(first), tail)
      case _ => (None, parts)
    }
    ImageName(registry, if (rest.size > 1) Some(rest.init.mkString("/")) else None, rest.last, tag)
  }
}

/**
 * Only the pull choice exists here. sbt-docker's BuildOptions also covers caching and
 * intermediate-container removal.
 */
case class BuildOptions(pull: BuildOptions.Pull)

object BuildOptions {
  sealed trait Pull
  object Pull {
    case object Always extends Pull
    case object IfMissing extends Pull
  }
}

object DockerBuild {
  // The legacy builder prints "Successfully built <id>", BuildKit "writing image <id>"
  private val ImageIdLine = ".*(?:Successfully built|writing image) (\\S+).*".r

  def apply(dockerfile: DockerfileBase, processor: (DockerfileBase, File) => String, imageNames: Seq[ImageName],
            buildOptions: BuildOptions, buildArguments: Map[String, String], stageDir: File, dockerPath: String,
            log: Logger): ImageId = {
    IO.delete(stageDir)
    IO.createDirectory(stageDir)
    IO.write(stageDir / "Dockerfile", processor(dockerfile, stageDir))
    val output = DockerCommand(log, Seq(dockerPath, "build") ++
      (if (buildOptions.pull == BuildOptions.Pull.Always) Seq("--pull") else Nil) ++
      buildArguments.toSeq.flatMap { case (key, value) => Seq("--build-arg", s"$key=$value") } ++
      imageNames.flatMap(name => Seq("-t", name.toString)) :+ stageDir.getPath)
    output.collectFirst { case ImageIdLine(id) => ImageId(id) }
      .getOrElse(sys.error("docker build did not report an image id"))
  }
}

object DockerPush {
  def apply(dockerPath: String, imageNames: Seq[ImageName], log: Logger): Unit =
    imageNames.foreach(name => DockerCommand(log, Seq(dockerPath, "push", name.toString)))
}

private object DockerCommand {
  /** Runs the command, logging its output; fails when it exits with an error. */
  def apply(log: Logger, command: Seq[String]): Seq[String] = {
    log.info(command.mkString(" "))
    val output = Vector.newBuilder[String]
    val record = (line: String) => { log.info(line); output += line; () }
    val code = Process(command).!(ProcessLogger(record, record))
    if (code != 0) sys.error(s"${command.take(2).mkString(" ")} failed with exit code $code")
    output.result()
  }
}
