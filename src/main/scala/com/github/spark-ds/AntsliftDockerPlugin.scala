package com.github.`spark-ds`

import com.github.`spark-ds`.AntsliftReleasePlugin.autoImport.antsliftReleaseDockerBuild
import com.github.`spark-ds`.AntsliftReleasePlugin.autoImport.antsliftReleaseDockerPush
import sbt.Keys._
import sbt._
import sbt.plugins.JvmPlugin
import sbtdocker.DockerKeys._
import sbtdocker._
import sbtdocker.staging.DefaultDockerfileProcessor

/**
  * Plugin to build Docker image of application.
  */
object AntsliftDockerPlugin extends AutoPlugin {

  /**
   * AntsliftReleasePlugin must load first, because its build and push keys are assigned here.
   */
  override def requires = JvmPlugin && AntsliftReleasePlugin

  object autoImport {

    /**
      * Namespace for docker image
      */
    val antsliftDockerNamespace = settingKey[String]("Namespace for docker image")

    /**
      * Base docker image to use during build
      */
    val antsliftDockerBaseImage = settingKey[String]("Base docker image to use during build")

    /**
      * Always pull base image on build
      */
    val antsliftDockerAlwaysPull = settingKey[Boolean]("Always pull base image on build")

    /**
      * App directory within docker
      */
    val antsliftDockerAppDir = settingKey[File]("App directory within docker")

    /**
      * Directories within docker to map
      */
    val antsliftDockerExposedVolumes = settingKey[Seq[File]]("Directories within docker to map")

    /**
      * Exposed ports in docker
      */
    val antsliftDockerExposedPorts = settingKey[Seq[Int]]("Exposed ports in docker")

    /**
      * Additional ENV variables that need ran (in /bin/bash) before java process starts
      */
    val antsliftDockerEntryPointPrelude = settingKey[String]("Additional ENV variables that need ran (in /bin/bash) before java process starts")


    /**
      * Additional Run Commands to run during docker build. Each entry represents a RUN antsliftDockerCommand in the /bin/sh -c '...' form
      */
    val antsliftDockerAdditionalRunShellCommands = settingKey[Seq[String]]("Additional Run Commands to run during docker build. Each entry represents a RUN antsliftDockerCommand in the /bin/sh -c '...' form")

    /**
      * Additional Run Commands to run during docker build. Each entry represents a RUN antsliftDockerCommand in the exec form
      */
    val antsliftDockerAdditionalRunExecCommands = settingKey[Seq[Seq[String]]]("Additional Run Commands to run during docker build. Each entry represents a RUN antsliftDockerCommand in the exec form")

    /**
      * Docker Default Command (usually arguments given to the java process)
      */
    val antsliftDockerCommand = settingKey[Seq[String]]("Docker Default Command (usually arguments given to the java process)")

    /**
      * Build docker image containing the runtime (everything in `antsliftDockerBaseImage`. JVM etc) and application code
      */
    val antsliftDockerAppAndJVM = taskKey[ImageId]("Build docker image containing the runtime (everything in `antsliftDockerBaseImage`. JVM etc) and application code")

    /**
      * Build docker image containing only the application code (the base image is `scratch`)
      */
    val antsliftDockerAppOnly = taskKey[ImageId]("Build docker image containing only the application code (the base image is `scratch`)")

    /**
      * The types of images that will be produced by this plugin
      */
    val antsliftDockerImageTypes = settingKey[AntsliftDockerImageTypes]("The types of images that will be produced by this plugin")

    /**
     * The type is sealed, so the matches on image types stay exhaustive when a case is added.
     */
    sealed trait AntsliftDockerImageTypes

    object AntsliftDockerImageTypes {
      case object AppWithJVM extends AntsliftDockerImageTypes
      case object AppOnly extends AntsliftDockerImageTypes
      /**
        * Both app only and app with JVM images will be generated
        */
      case object Both extends AntsliftDockerImageTypes
    }
  }

  import autoImport._

  val LABEL_BASE_IMAGE = "runtimeBaseImage"

  val TAG_SUFFIX_APP_ONLY = "-app-only"
  val TAG_SUFFIX_APP_AND_JVM = "-app-and-runtime"

  override lazy val projectSettings: Seq[Def.Setting[_]] = DockerSettings.baseDockerSettings ++ Seq(
    // We're building a docker container, so we don't cross publish it
    crossPaths := false,

    antsliftDockerNamespace := "registry.example/sample-project/images",
    antsliftDockerBaseImage := "eclipse-temurin:17",
    antsliftDockerImageTypes := AntsliftDockerImageTypes.Both,
    antsliftDockerAlwaysPull := true,
    antsliftDockerAppDir := file("/app"),
    antsliftDockerExposedVolumes := Seq(antsliftDockerAppDir.value / "logs", file("/tmp")),
    antsliftDockerExposedPorts := Seq(),
    antsliftDockerAdditionalRunShellCommands := Nil,
    antsliftDockerAdditionalRunExecCommands := Nil,
    antsliftDockerCommand := Nil,
    antsliftDockerEntryPointPrelude := "",
    // package the jar before building the docker image
    docker := docker.dependsOn(Compile / packageBin / sbt.Keys.`package`).value,
    // allow user to manually provide jvm args
    docker / javaOptions := Seq("$JAVA_OPTS"),
    // the docker file instructions of the default `docker` task (app with jvm)
    docker / dockerfile := createDockerFile(isAppOnly = false).value,
    docker / imageNames := {
      val projectName = name.value
      val ns = antsliftDockerNamespace.value
      val ver = version.value
      Seq(
        ImageName(
          namespace = Some(ns),
          repository = projectName,
          tag = Some(ver)
        ),

        // Sets the latest tag
        ImageName(
          namespace = Some(ns),
          repository = projectName,
          tag = Some("latest")
        )
      )
    },
    antsliftDockerAppAndJVM / imageNames := {
      val baseImageNames = (docker / imageNames).value
      // "latest" is left unsuffixed. For version 1.2.0, this image gets 1.2.0, latest and
      // 1.2.0-app-and-runtime, so "latest" refers to the app-and-runtime image only.
      val suffixedTagImageNames = baseImageNames.filterNot(_.tag.contains("latest")).map {
        imageName =>
          imageName.copy(
            tag = imageName.tag.map(tag => s"$tag$TAG_SUFFIX_APP_AND_JVM")
          )
      }
      baseImageNames ++ suffixedTagImageNames
    },
    antsliftDockerAppOnly / imageNames := {
      (docker / imageNames).value.filterNot(_.tag.contains("latest")).map {
        imageName =>
          imageName.copy(
            tag = imageName.tag.map(tag => s"$tag$TAG_SUFFIX_APP_ONLY")
          )
      }
    },
    antsliftDockerAppAndJVM / dockerfile := createDockerFile(false).value,
    antsliftDockerAppOnly / dockerfile := createDockerFile(true).value,
    antsliftDockerAppAndJVM := {
      dockerBuild(antsliftDockerAppAndJVM / dockerfile, antsliftDockerAppAndJVM / imageNames).value
    },
    antsliftDockerAppOnly := {
      dockerBuild(antsliftDockerAppOnly / dockerfile, antsliftDockerAppOnly / imageNames).value
    },
    docker / buildOptions := BuildOptions(
      pull = if (antsliftDockerAlwaysPull.value) BuildOptions.Pull.Always else BuildOptions.Pull.IfMissing
    ),
    antsliftReleaseDockerBuild := Def.taskDyn {
      antsliftDockerImageTypes.value match {
        case AntsliftDockerImageTypes.AppOnly => antsliftDockerAppOnly
        case AntsliftDockerImageTypes.AppWithJVM => antsliftDockerAppAndJVM
        case AntsliftDockerImageTypes.Both =>
          antsliftDockerAppOnly.dependsOn(antsliftDockerAppAndJVM)
      }
    }.value,
    antsliftReleaseDockerPush := {
      val path = (docker / dockerPath).value
      val log = streams.value.log
      val names = antsliftDockerImageTypes.value match {
        case AntsliftDockerImageTypes.AppOnly => (antsliftDockerAppOnly / imageNames).value
        case AntsliftDockerImageTypes.AppWithJVM => (antsliftDockerAppAndJVM / imageNames).value
        // For Both, the tags of both images are pushed in a single call.
        case AntsliftDockerImageTypes.Both => (antsliftDockerAppOnly / imageNames).value ++ (antsliftDockerAppAndJVM / imageNames).value
      }
      DockerPush(path, names, log)
    },
  )

  private[this] def createDockerFile(isAppOnly: Boolean): Def.Initialize[Task[Dockerfile]] =
    Def.task {
      val dockerCommand = antsliftDockerCommand.value
      val exposedPorts = antsliftDockerExposedPorts.value
      val execCommands = antsliftDockerAdditionalRunExecCommands.value
      val shellCommands = antsliftDockerAdditionalRunShellCommands.value
      val baseImage = antsliftDockerBaseImage.value
      val exposedVolumes = antsliftDockerExposedVolumes.value
      val prelude = antsliftDockerEntryPointPrelude.value
      val log = streams.value.log
      // A project without a main class fails here, because the entrypoint cannot be built without
      // one.
      val main = (Compile / packageBin / mainClass).value.getOrElse(throw new RuntimeException(
        "Main class not found, but required. Either add one or disable Antslift Docker Plugin for this project."
      ))
      val javaArgs = (docker / javaOptions).value
      val dockerAppDir = antsliftDockerAppDir.value
      // The union removes jars that appear in both the Compile and Runtime classpaths. Order is
      // lost, which is harmless because the libs directory is loaded through a wildcard.
      val cpJars = ((Compile / managedClasspath).value.toSet ++
        (Runtime / managedClasspath).value.toSet).toSeq
      val internalDepClasspaths = ((Compile / internalDependencyClasspath).value.toSet ++
        (Runtime / internalDependencyClasspath).value.toSet).toSeq

      val antsliftGroupId = organization.value

      // This is a plain substring test on the jar path. For organization "com.acme",
      // "/cache/com.acme/x.jar" matches, but "/com/acme/" does not.
      val (antsliftDepCp, otherCp) = cpJars.files.partition(isAntsliftDependency(antsliftGroupId))

      val internalDepsNameWithClassDir = internalDepClasspaths.flatMap {
        item =>
          // Entries without moduleID metadata are dropped, so they are neither copied nor placed
          // on the classpath.
          item.metadata.get(sbt.Keys.moduleID.key).map {
            module => (module.name, item.data) // FIXME: For now use the name provided in sbt, maybe we should something else regarding collision
          }
      }

      val entryPointLine = Seq("bash", "-c") :+ (
        ((if (prelude.nonEmpty) Seq(prelude) else Seq()) ++
        (Seq("java", "-cp", {
          val classpath =
            // Internal class directories come first on the classpath, then the antslift jars, then
            // all other jars. Their paths must match the destinations of the add calls at the end
            // of the Dockerfile.
            internalDepsNameWithClassDir.map { case (name, _) => dockerAppDir / "internal" / name } ++
            Seq(dockerAppDir / "antslift-libs" / "*", dockerAppDir / "libs" / "*")

          classpath.mkString(":")
        })
        ++ javaArgs
        :+ main
        :+ "\"$@\""))
          mkString " "
        ) :+ "--"

      val dockerVolumes = exposedVolumes.map(_.toString)

      new Dockerfile {
        // A scratch image has no shell, which is why both kinds of RUN command are skipped below
        // when isAppOnly is set.
        from(if (isAppOnly) "scratch" else baseImage)

        // injects a label that can be used to identify which parent image is
        // used to build the final image
        private val baseImageWithoutHost =
          // The registry and namespace are stripped, so only the repository and tag end up in the
          // label.
          ImageName(baseImage)
            .copy(
              registry = None,
              namespace = None
            )
        .toString
        label(LABEL_BASE_IMAGE, baseImageWithoutHost)

        // Run additional shell commands if specified
        if (shellCommands.nonEmpty) {
          if (isAppOnly) {
            log.warn("Using 'antsliftDockerAdditionalRunShellCommands' with AppOnly docker images are unsupported. These commands were not run.")
          } else shellCommands.foreach {
            commandsForRun =>
              runRaw(commandsForRun)
          }
        }

        // Run additional Exec commands if specified
        if (execCommands.nonEmpty) {
          if (isAppOnly) {
            log.warn("Using 'antsliftDockerAdditionalRunExecCommands' with AppOnly docker images are unsupported. These commands were not run.")
          } else execCommands.foreach {
            commandsForRun =>
              run(commandsForRun: _*)
          }
        }

        // Set working directory to app root
        workDir(dockerAppDir.toString())

        // Add libs from external dependencies
        add(otherCp, s"$dockerAppDir/libs/")

        // Expose additional ports if specified
        if (exposedPorts.nonEmpty)
          expose(exposedPorts: _*)

        // Create mount points for one or more host directories or volumes created by other Dockers.
        if (dockerVolumes.nonEmpty)
          volume(dockerVolumes: _*)

        entryPoint(entryPointLine:_*)

        // With no command set, "$@" in the entrypoint expands to nothing.
        if (dockerCommand nonEmpty)
          cmd(dockerCommand:_*)

        // Add only antslift libs as a separate layer
        if (antsliftDepCp.nonEmpty) {
          add(antsliftDepCp, s"$dockerAppDir/antslift-libs/")
        }

        if (internalDepsNameWithClassDir.nonEmpty) {
          val copies = internalDepsNameWithClassDir.map {
            case (name, classDir) => (classDir, s"$dockerAppDir/internal/$name/") // XXX: FIXME: This is attempting to add a directory into a directory, will it work ?
          }

          copies.foreach {
            case (classDir, destination) =>
              add(classDir, destination)
          }
        }
      }
    }

  private[this] def dockerBuild(
    dockerfile: TaskKey[DockerfileBase],
    imageNames: TaskKey[Seq[ImageName]],
  ) = Def.task {
    DockerBuild(
      dockerfile = dockerfile.value,
      processor = DefaultDockerfileProcessor,
      imageNames = imageNames.value,
      buildOptions = (docker / buildOptions).value,
      buildArguments = (docker / dockerBuildArguments).value,
      stageDir = (docker / target).value,
      dockerPath = (docker / dockerPath).value,
      log = streams.value.log
    )
  }

  // True for jars whose path contains the antslift group id
  private[this] def isAntsliftDependency(antsliftGroupId: String)(jar: File): Boolean = {
    jar.getPath.contains(s"/$antsliftGroupId/")
  }

  private[this] def updateTagToLatest(dockerImageName: ImageName): ImageName = {
    dockerImageName.copy(tag = Some("latest"))
  }
}
